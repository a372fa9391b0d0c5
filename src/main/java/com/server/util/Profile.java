/*
 * Writes profiling samples as comma-joined type and time lines to the log4j profile logger, and
 * keeps a static flag callers can read.
 */
package com.server.util;

import org.apache.log4j.Logger;

public class Profile {
    private static boolean open = true;
    private static Logger log = Logger.getLogger("profile");

    public static void profile(int type, long time) {
        log.info(String.format("%d,%s", type, time));
    }

    public static void setOpen(boolean o) {
        open = o;
    }

    public static boolean isOpen() {
        return open;
    }
}
