/*
 * Plain data holders for server records; a menu nests its child menus in childList, which forms a
 * tree.
 */
package com.noptc.packet;

import java.util.ArrayList;

/**
 * The records that the app loads from its server.
 */
public class DbInterface {

    public static class DbPermMenu {
        public long menuCode = 0;
        public String menuName = null;
        public String url = null;
        /**
         * Starts empty rather than null, so a leaf menu can be iterated directly.
         */
        public ArrayList<DbPermMenu> childList = new ArrayList<DbPermMenu>();
    }

    public static class DbNotice {
        public long noticeID = 0;
        public String title = null;
        public String content = null;
    }
}
