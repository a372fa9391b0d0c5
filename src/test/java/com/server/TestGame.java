/*
 * Supplies the commands and logout hook used by the tests. On first demand it starts one Spring
 * context and one loopback server, which serve the whole JVM. Commands append to calls so tests
 * can see what ran. Logouts go into a set guarded by its own monitor, so a test can wait for one
 * particular player. handleLogout also clears anti-cheat state, so a player id that is logged in
 * again starts fresh.
 */
package com.server;

import com.server.anotation.Command;
import com.server.anotation.Extension;
import com.server.anotation.UnLogin;
import com.server.codec.LogicHandler;
import com.server.socket.Server;
import com.server.validate.AntiCheatService;
import com.server.validate.IntParam;

import io.netty.channel.Channel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The game's part for the tests: its commands and logout handler, with one Spring context and one
 * loopback Server for the whole test JVM. Validation is off unless a test switches it on.
 */
@Extension
public class TestGame implements LogoutHandler {
    /**
     * This holds ids that have logged out but not yet been awaited. awaitLogout removes an id, so
     * each logout satisfies one wait.
     */
    private static final Set<Integer> logouts = new HashSet<Integer>();
    public static final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();
    /**
     * A value of 0 means the server has not been started.
     */
    private static int port;

    @UnLogin
    @Command(1001)
    public IntParam login(int playerId, IntParam param, Channel channel) {
        // The session key is the id sent in the body.
        SessionManager.getInstance().addSession(param.param, channel);
        return param;
    }

    /** Answers playerId * 100 + the sent value. */
    @Command(1002)
    public IntParam echo(int playerId, IntParam param) {
        // Example: player 201 sending 1 gets 20101.
        return TestClient.param(playerId * 100 + param.param);
    }

    @Command(1003)
    public IntParam safeEcho(int playerId, IntParam param) {
        return echo(playerId, param);
    }

    @Command(1004)
    public IntParam noSerialEcho(int playerId, IntParam param) {
        return echo(playerId, param);
    }

    @Command(2701)
    public IntParam mixed(int playerId, IntParam param) {
        // This marks that 2701 ran here, as opposed to being relayed to the mix server.
        calls.add("main 2701");
        return param;
    }

    @Command(4101)
    public void notice(int playerId, IntParam param) {
        calls.add("notice " + playerId + "," + param.param);
    }

    @Override
    public void handleLogout(int playerId) {
        SessionManager.getInstance().removeSession(playerId);
        // Clearing on logout gives the next login with the same id a new serial counter and key.
        AntiCheatService.getInstance().clear(playerId);
        synchronized (logouts) {
            logouts.add(playerId);
            // Every waiter is woken, and each one checks again for its own id.
            logouts.notifyAll();
        }
    }

    public static boolean awaitLogout(int playerId) throws InterruptedException {
        // A fixed deadline keeps wakeups for other ids from stretching the wait past 5 seconds in
        // total.
        long end = System.currentTimeMillis() + 5000;
        synchronized (logouts) {
            while (!logouts.remove(playerId)) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                logouts.wait(left);
            }
            return true;
        }
    }

    /**
     * Being synchronized means concurrent first calls create only one context and one server.
     */
    public static synchronized int start() throws IOException {
        if (port == 0) {
            new AnnotationConfigApplicationContext(ExtensionManager.class, TestGame.class);
            // Validation is switched off before the server can accept any packet.
            AntiCheatService.getInstance().setValidate(false);
            port = freePort();
            new Server(port, LogicHandler.class).init();
        }
        return port;
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }
}
