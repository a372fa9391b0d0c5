/*
 * Starts a mix server in a second JVM and checks that a command from a relayed section, sent by a
 * player on the main server, runs there and is answered through the main server. The child JVM
 * gets the same class path and prints "ready" once it is listening. This JVM then connects a
 * Client to it, hands that Client to SessionManager and marks the player's channel with MIX before
 * sending. checkCmdRules tests MixSupportor's static section rules directly.
 */
package com.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.server.socket.Client;
import com.server.validate.AntiCheatService;
import com.server.validate.MixSupportor;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class MixRelayTest {

    private static Process startMixServer(int port) throws Exception {
        // Under surefire the test class path can differ from java.class.path, so surefire's
        // property is used when present so the child can load MixGame.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Standard error is merged into standard output so that one reader drains both streams.
        Process mix = new ProcessBuilder(java, "-DmixService", "-DserverHost=127.0.0.1", "-cp", classPath,
                MixGame.class.getName(), String.valueOf(port)).redirectErrorStream(true).start();
        CountDownLatch ready = new CountDownLatch(1);
        // This thread prefixes and echoes every line of the child's output, releases the latch on
        // "ready" and keeps draining after that.
        Thread output = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(mix.getInputStream()))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    System.out.println("mix| " + line);
                    if (line.equals("ready")) {
                        ready.countDown();
                    }
                }
            } catch (Exception ignored) {
            }
        });
        output.setDaemon(true);
        output.start();
        // Sixty seconds leaves room for a JVM and a Spring context to start.
        assertTrue("mix server started", ready.await(60, TimeUnit.SECONDS));
        return mix;
    }

    @Test
    public void mixCommandRunsOnMixServerAndAnswersThroughMain() throws Exception {
        TestGame.start();
        int mixPort = TestGame.freePort();
        Process mix = startMixServer(mixPort);
        try {
            Client client = new Client();
            assertTrue(client.connect("127.0.0.1", mixPort));
            SessionManager.setClient(client);
            // This JVM is given the same 4100 exemptions that the child sets for itself.
            AntiCheatService.getInstance().setSafeCmd("4100");
            AntiCheatService.getInstance().setNoSerialNumCmd("4100");
            MixSupportor.setIncludeSection("27");

            TestClient player = TestClient.login(701);
            // Section 27 and a MIX value of 1 on the player's channel are the conditions this test
            // sets up before sending 2701.
            SessionManager.getInstance().getChannel(701).attr(SessionManager.MIX).set(1);
            // The queue is emptied so that only calls from this exchange are seen.
            TestGame.calls.clear();
            player.send(2701, 21);
            // 42 is the mix server's answer, 21 * 2. TestGame's own 2701 would have echoed 21.
            player.expect(2701, 42);
            assertEquals("notice 701,22", TestGame.calls.poll(5, TimeUnit.SECONDS));
            // An empty queue shows that TestGame.mixed never ran on this JVM.
            assertNull(TestGame.calls.poll()); // not run on the main server
            player.logout(701);
        } finally {
            // Destroying the child in finally keeps it from outliving a failed assertion.
            mix.destroy();
        }
    }

    @Test
    public void checkCmdRules() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // MixSupportor.main prints its result, so standard output is captured to read it.
        System.setOut(new PrintStream(printed));
        try {
            MixSupportor.main(new String[0]); // sections 11 and 27, 1106 excluded
        } finally {
            System.setOut(out);
        }
        assertEquals("true", printed.toString().trim());
        assertTrue(MixSupportor.checkCmd(1105));
        assertFalse(MixSupportor.checkCmd(1106));
        assertFalse(MixSupportor.checkCmd(1205));
        // With the shift switch off, even 2701 from the included section 27 is rejected. The
        // switch is static, so it is restored in finally.
        MixSupportor.setShiftSwitch(false);
        try {
            assertFalse(MixSupportor.checkCmd(2701));
        } finally {
            MixSupportor.setShiftSwitch(true);
        }
    }
}
