/*
 * Holds the loaded menus and notices in static lists shared across the process; getMainMenu
 * searches the menu list by code.
 */
package com.noptc.packet;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The data the app has loaded. The app's login and sync fill it; noticeList is guarded by
 * noticeLock.
 */
public class Transaction {

    public static ArrayList<DbInterface.DbPermMenu> mainMenuList = new ArrayList<DbInterface.DbPermMenu>();
    public static ArrayList<DbInterface.DbNotice> noticeList = new ArrayList<DbInterface.DbNotice>();
    public static final ReentrantReadWriteLock noticeLock = new ReentrantReadWriteLock();

    /** Returns the main menu with this code, or null when there is none. */
    public static DbInterface.DbPermMenu getMainMenu(long code) {
        // Scans in list order, so with duplicate codes the first match is returned; an empty list
        // gives null.
        for (int i = 0; i < mainMenuList.size(); i++) {
            if (mainMenuList.get(i).menuCode == code)
                return mainMenuList.get(i);
        }
        return null;
    }
}
