package com.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.server.util.Util;
import com.server.validate.IntParam;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** A game client over a plain socket: sends IntParam packets and reads [length 2][cmd 2][body] frames. */
public class TestClient implements Closeable {
    private final Socket socket;
    private final DataInputStream in;

    public TestClient(int port) throws IOException {
        socket = new Socket(InetAddress.getLoopbackAddress(), port);
        socket.setSoTimeout(5000);
        in = new DataInputStream(socket.getInputStream());
    }

    /** Connects and logs in while validation is off. */
    public static TestClient login(int playerId) throws IOException {
        TestClient client = new TestClient(TestGame.start());
        client.send(1001, playerId);
        client.expect(1001, playerId);
        return client;
    }

    public static IntParam param(int value) {
        IntParam param = new IntParam();
        param.param = value;
        return param;
    }

    public void send(int cmd, int value) {
        send(cmd, value, 0, 0);
    }

    public void send(int cmd, int value, int serialNum, int checkSum) {
        // sendSocketData writes sessionId - 1 where DataDecoder reads the serial number.
        Util.sendSocketData(socket, cmd, param(value), serialNum + 1, checkSum);
    }

    /** A packet with no body. */
    public void sendEmpty(int cmd) {
        Util.sendSocketData(socket, cmd, null, 1, 0);
    }

    /** One frame after its length: cmd then body. */
    public byte[] readFrame() throws IOException {
        byte[] frame = new byte[in.readUnsignedShort()];
        in.readFully(frame);
        return frame;
    }

    public void expect(int cmd, int value) throws IOException {
        ByteBuffer frame = ByteBuffer.wrap(readFrame());
        assertEquals(cmd, frame.getShort());
        assertEquals(value, frame.order(ByteOrder.LITTLE_ENDIAN).getInt());
    }

    public void expectNothing() throws IOException {
        socket.setSoTimeout(300);
        try {
            fail("unexpected byte " + in.read());
        } catch (SocketTimeoutException e) {
            socket.setSoTimeout(5000);
        }
    }

    public void expectClosed() throws IOException {
        assertEquals(-1, in.read());
    }

    /** Closes the connection and waits until the server has logged the player out. */
    public void logout(int playerId) throws Exception {
        close();
        assertTrue(TestGame.awaitLogout(playerId));
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
