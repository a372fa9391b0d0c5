package com.server;

import com.server.anotation.Command;
import com.server.anotation.Extension;
import com.server.anotation.UnLogin;
import com.server.codec.MixLogicHandler;
import com.server.socket.Server;
import com.server.validate.AntiCheatService;
import com.server.validate.IntParam;

import io.netty.channel.Channel;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The mix server's game for MixRelayTest, run in its own JVM with -DmixService; args[0] is its
 * port. It ends when its standard input closes.
 */
@Extension
public class MixGame implements LogoutHandler {

    /** Unlogin, so that it gets the main server's channel: sends notice 4101 (value + 1), answers value * 2. */
    @UnLogin
    @Command(2701)
    public IntParam mixed(int playerId, IntParam param, Channel channel) {
        SessionManager.sendData2Sub(channel, playerId, 4101, TestClient.param(param.param + 1));
        return TestClient.param(param.param * 2);
    }

    @Override
    public void handleLogout(int playerId) {
    }

    public static void main(String[] args) throws Exception {
        new AnnotationConfigApplicationContext(ExtensionManager.class, MixGame.class);
        AntiCheatService.getInstance().setSafeCmd("4100");
        AntiCheatService.getInstance().setNoSerialNumCmd("4100");
        new Server(Integer.parseInt(args[0]), MixLogicHandler.class).init();
        System.out.println("ready");
        while (System.in.read() != -1) {
        }
        System.exit(0);
    }
}
