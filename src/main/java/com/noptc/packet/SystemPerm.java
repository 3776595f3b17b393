/*
 * Holds one shared address prefix that any code may reassign at runtime.
 */
package com.noptc.packet;

/**
 * The web server's address prefix that relative menu URLs are joined to. The app's sync may set
 * it; by default it points at this machine.
 */
public class SystemPerm {

    public static String urlPrev = "http://localhost/";
}
