/*
 * Holds one process-wide session value that other code reads and writes.
 */
package com.noptc.packet;

/**
 * The session with the web server. The app's login sets cookie, the auth code that every menu
 * page gets as authCode.
 */
public class NetInterface {

    public static String cookie = "";
}
