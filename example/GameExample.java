/*
 * 示例：游戏一方的最小用法。Spring 上下文中放 ExtensionManager、一个 @Extension 命令 bean 和
 * LogoutHandler，在本机回环端口启动 Server，再像游戏客户端一样用 Socket 登录并发一条命令。
 * 示例关闭了 AntiCheatService 校验，所以序列号和校验和都发 0。
 */
import com.game.params.BufferBuilder;
import com.server.ExtensionManager;
import com.server.LogoutHandler;
import com.server.SessionManager;
import com.server.anotation.Command;
import com.server.anotation.Extension;
import com.server.anotation.UnLogin;
import com.server.codec.LogicHandler;
import com.server.socket.Server;
import com.server.util.Util;
import com.server.validate.AntiCheatService;
import com.server.validate.IntParam;

import io.netty.channel.Channel;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class GameExample {
    /**
     * The logout handler releases this latch, so main can wait for the server to notice the
     * disconnect. The count is 1 because only one player logs in.
     */
    static final CountDownLatch loggedOut = new CountDownLatch(1);

    @Extension
    public static class Game {
        /** 登录：body 为玩家 id */
        @UnLogin
        @Command(1001)
        public IntParam login(int playerId, IntParam param, Channel channel) {
            // The session is keyed by the id carried in the body. Command 1002 below has no
            // @UnLogin, so it is reached only after this session exists.
            SessionManager.getInstance().addSession(param.param, channel);
            // Echoing the body lets the client see 42 come back as confirmation.
            return param;
        }

        /** 需登录：返回 body + 1 */
        @Command(1002)
        public IntParam addOne(int playerId, IntParam param) {
            // A body of 7 gives a reply body of 8.
            return intParam(param.param + 1);
        }
    }

    public static class Logout implements LogoutHandler {
        @Override
        public void handleLogout(int playerId) {
            // The session is dropped before the latch is released, so main never exits while the
            // session is still registered.
            SessionManager.getInstance().removeSession(playerId);
            System.out.println("logout: player " + playerId);
            loggedOut.countDown();
        }
    }

    static IntParam intParam(int value) {
        IntParam param = new IntParam();
        param.param = value;
        return param;
    }

    /** 回包：[length 2][cmd 2][body] */
    static void printReply(DataInputStream in) throws Exception {
        // The leading unsigned short is the frame length. It counts the 2-byte cmd and the body,
        // but not itself.
        byte[] frame = new byte[in.readUnsignedShort()];
        in.readFully(frame);
        IntParam body = new IntParam();
        // The body starts at offset 2, after the cmd, and runs to the end of the frame.
        body.decode(new BufferBuilder(frame, 2, frame.length - 2));
        System.out.println("reply: cmd " + Util.bytesToShort(frame, 0) + ", body " + body.param);
    }

    public static void main(String[] args) throws Exception {
        // The context is never closed; main ends through System.exit instead.
        new AnnotationConfigApplicationContext(ExtensionManager.class, Game.class, Logout.class);
        AntiCheatService.getInstance().setValidate(false);
        int port;
        // Binding port 0 on loopback makes the OS pick a free port. The socket is closed at once
        // so that Server can bind the same port.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        new Server(port, LogicHandler.class).init();

        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // The fourth argument is written minus one into the serial slot, so passing 1 sends
            // serial 0.
            Util.sendSocketData(socket, 1001, intParam(42), 1, 0);
            printReply(in);
            // This is sent only after the login reply has been read, so the session already exists
            // when 1002 arrives.
            Util.sendSocketData(socket, 1002, intParam(7), 1, 0);
            printReply(in);
        }
        // Closing the socket above is what starts the server-side logout. This waits up to 5
        // seconds for it and carries on even if the wait times out.
        loggedOut.await(5, TimeUnit.SECONDS);
        System.exit(0);
    }
}
