/*
 * Static wrappers over the log4j Server logger. They join their arguments with commas and prefix
 * each message with the calling class, method, file and line. info and debug skip all formatting
 * when their level is disabled, while warn and err always format.
 */
package com.server.util;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ServerLogger {
    private static Logger logger = Logger.getLogger("Server");

    public static void info(Object... objects) {
        if (!logger.isInfoEnabled()) {
            return;
        }

        // The joined string is passed as one argument, so wrapper's own join leaves it unchanged.
        logger.info(wrapper(StringUtils.join(objects, ",")));
    }

    public static void debug(Object... objects) {
        if (!logger.isDebugEnabled()) {
            return;
        }

        logger.debug(wrapper(StringUtils.join(objects, ",")));
    }

    public static void warn(Object... objects) {
        logger.warn(wrapper(StringUtils.join(objects, ",")));
    }

    public static void err(Throwable e, String prefix) {
        logger.error(wrapper(prefix), e);
    }

    private static String wrapper(Object... objects) {
        // Index 0 is getStackTrace, 1 is wrapper, 2 the public method here and 3 its caller.
        // wrapper must therefore be called directly from those methods.
        StackTraceElement ste = Thread.currentThread().getStackTrace()[3];

        return String.format("%s.%s(%s:%d): %s", ste.getClassName(), ste.getMethodName(), ste.getFileName(),
                ste.getLineNumber(), StringUtils.join(objects, ","));
    }
}
