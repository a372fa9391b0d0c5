/*
 * Static helpers for big-endian conversion between ints, shorts and bytes, for writing framed
 * messages to a socket or buffered stream, and for random ints. Both sendSocketData methods encode
 * the message with LogicHandler and drop its first 4 bytes. They wrap the rest as a 2-byte length,
 * a 4-byte session id minus one, a 2-byte message type, the body and a 4-byte checksum.
 */
package com.server.util;

import com.server.codec.LogicHandler;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Random;

public class Util {
    private static Random rand = new Random();

    public static int bytesToInt(byte[] src, int offset) {
        int value = 0;
        for (int i = offset; i < offset + 4; ++i) {
            // Big-endian: bytes 00 00 01 02 give 258; reads src[offset] to src[offset+3] and
            // throws if they are out of range.
            value = (value << 8) | (src[i] & 0xff);
        }

        return value;
    }

    public static short bytesToShort(byte[] src, int offset) {
        short value = 0;
        for (int i = offset; i < offset + 2; ++i) {
            // The cast keeps the low 16 bits, so bytes FF FE give -2.
            value = (short) ((value << 8) | (src[i] & 0xff));
        }

        return value;
    }

    public static byte[] intToBytes(int value) {
        byte[] array = new byte[4];

        for (int i = 0; i < 4; ++i) {
            // Highest byte first: 258 gives 00 00 01 02.
            array[i] = (byte) (value >>> (24 - i * 8));
        }

        return array;
    }

    public static byte[] shortToBytes(short value) {
        byte[] array = new byte[2];

        array[0] = (byte) (value >> 8);
        // The int shift and unsigned shift leave the low byte of value in the lowest 8 bits, so
        // 258 gives 01 02.
        array[1] = (byte) (value << 8 >>> 8);

        return array;
    }
    /**
     * Same result as bytesToShort.
     */
    public static short BytesToShort(byte[] src, int offset) {
        short value = 0;
        for (int i = offset; i < offset + 2; ++i) {
            value = (short) ((value << 8) | (src[i] & 0xff));
        }

        return value;
    }
    public static void main(String[] args) {
        // Round-trips 1 to 1000 through shortToBytes and bytesToShort, printing any mismatch.
        for(short a = 1;a<= 1000;++a) {
            short b = bytesToShort(shortToBytes(a), 0);
            if(b != a) {
                System.out.println("Err:" + b + "," + a);
            }
        }
    }
    public static void sendSocketData(Socket socket,int msgType, Object msg, int sessionId, int checkSum) {
        try {
            // Returns without writing when there is no socket or it was never connected.
            if (socket == null || !socket.isConnected()) {
                System.out.println("close...");
                return;
            }
            OutputStream socket_os = socket.getOutputStream();
            ByteBuf byteBuf = LogicHandler.encode(msg);
            // The body is everything after the first 4 encoded bytes.
            byte b[] = new byte[byteBuf.readableBytes() - 4];
            byteBuf.getBytes(4, b);
            // 发送数据
            ByteBuf frame = Unpooled.buffer(8 + b.length + 4);
            // The length counts the bytes after itself: 4 + 2 + body + 4. A 10-byte body gives 20,
            // in a 22-byte frame.
            frame.writeShort(4 + 2 + b.length + 4).writeInt(sessionId - 1).writeShort(msgType).writeBytes(b).writeInt(checkSum);
            // The heap buffer's capacity equals the bytes written, so its whole backing array is
            // exactly the frame.
            socket_os.write(frame.array());
            socket_os.flush();
        } catch (Exception ex) {
            // Failures are printed and not rethrown, so callers cannot tell whether the frame was
            // sent.
            ex.printStackTrace();
        }
    }
    public static void sendSocketData(BufferedOutputStream outputStream, int msgType, Object msg, int sessionId, int checkSum) {
        try {
            ByteBuf byteBuf = LogicHandler.encode(msg);
            byte b[] = new byte[byteBuf.readableBytes() - 4];
            byteBuf.getBytes(4, b);
            // 发送数据
            ByteBuf frame = Unpooled.buffer(8 + b.length + 4);
            // Same frame layout as the socket version; the length field is 10 more than the body
            // length.
            frame.writeShort(4 + 2 + b.length + 4).writeInt(sessionId - 1).writeShort(msgType).writeBytes(b).writeInt(checkSum);
            outputStream.write(frame.array());
            outputStream.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 获取[min,max]之间的随机数
     */
    public static int randInt(int min, int max) {
        // Inclusive at both ends: min 3 and max 5 call nextInt(3) + 3. max below min makes the
        // bound non-positive, so nextInt throws.
        return rand.nextInt((max - min) + 1) + min;
    }

}
