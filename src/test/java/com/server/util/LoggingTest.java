/*
 * Captures log4j events from the Server and profile loggers with an in-memory appender. The
 * appender is added before each test and removed after it, so it does not pile up on those shared
 * loggers. The tests check that ServerLogger prefixes each message with the calling method and
 * source line and joins arguments with commas, that Profile writes the cmd and the time, and that
 * the logic group log writes one line per logic thread.
 */
package com.server.util;

import static org.junit.Assert.assertEquals;

import com.server.socket.Server;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LoggingTest {
    private final List<String> lines = new ArrayList<String>();
    private final AppenderSkeleton capture = new AppenderSkeleton() {
        @Override
        protected void append(LoggingEvent event) {
            // Logger name and rendered message are stored together; the assertions compare against
            // exactly this form.
            lines.add(event.getLoggerName() + " " + event.getRenderedMessage());
        }

        @Override
        public void close() {
        }

        @Override
        public boolean requiresLayout() {
            return false;
        }
    };

    @Before
    public void addCapture() {
        Logger.getLogger("Server").addAppender(capture);
        Logger.getLogger("profile").addAppender(capture);
    }

    @After
    public void removeCapture() {
        Logger.getLogger("Server").removeAppender(capture);
        Logger.getLogger("profile").removeAppender(capture);
    }

    @Test
    public void linesNameTheCallerAndProfileWritesCmdAndTime() {
        // This is the line of this statement. The two log calls must stay on the next two lines,
        // or the expected line numbers break.
        int line = new Throwable().getStackTrace()[0].getLineNumber();
        ServerLogger.warn("hello", 7);
        // The null argument adds nothing to the message, not even a comma.
        ServerLogger.err(null, "oops");
        String caller = "Server com.server.util.LoggingTest.linesNameTheCallerAndProfileWritesCmdAndTime(LoggingTest.java:";
        assertEquals(caller + (line + 1) + "): hello,7", lines.get(0));
        assertEquals(caller + (line + 2) + "): oops", lines.get(1));

        Profile.profile(3, 120);
        assertEquals("profile 3,120", lines.get(2));
    }

    @Test
    public void logicGroupLogHasALineForEachLogicThread() {
        Server.logLogicGroupLog();
        // Sixteen lines are expected, one per logic thread, each reporting pending tasks.
        assertEquals(16, lines.size());
        for (String line : lines) {
            assertEquals(line, true, line.contains(" Pending task:"));
        }
    }
}
