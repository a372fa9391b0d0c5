/*
 * Checks the BufferBuilder wire format by writing values with the put methods and reading them
 * back with the matching get methods in the same order; a read out of order would misparse
 * everything after it. A second case builds a string header by hand that promises more bytes than
 * remain. The relay cases encode a RelayProtocol into a buffer and decode it from that same
 * buffer. They depend on TestGame.start having registered command 4101.
 */
package com.game.params;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.server.TestGame;
import com.server.validate.IntParam;

import io.netty.buffer.ByteBufUtil;

import java.util.List;

import org.junit.Test;

public class BufferBuilderTest {

    private static IntParam intParam(int value) {
        IntParam param = new IntParam();
        param.param = value;
        return param;
    }

    @Test
    public void roundTripsEveryTypeLittleEndian() {
        BufferBuilder out = new BufferBuilder();
        out.putInt(1);
        // This is checked before any other write: an int takes four bytes, least significant
        // first.
        assertArrayEquals(new byte[]{1, 0, 0, 0}, ByteBufUtil.getBytes(out.getBuf()));
        out.putByte((byte) -3);
        out.putBoolean(true);
        out.putShort((short) -300);
        out.putLong(1L << 40);
        out.putFloat(1.5f);
        out.putDouble(-2.25);
        // Null and empty strings are written differently, since they read back as null and "" at
        // the matching positions.
        out.putString(null);
        out.putString("");
        out.putString("é中文");
        out.putByteList(asList((byte) 1, (byte) -1));
        out.putShortList(asList((short) 2, (short) -2));
        // A null list reads back as null, not as an empty list.
        out.putIntList(null);
        out.putLongList(asList(3L, -3L));
        out.putFloatList(asList(0.5f));
        out.putDoubleList(asList(0.25));
        // Elements inside a list may also be null and are kept in place.
        out.putStringList(asList("a", null));
        out.putProtocolVo(intParam(9));
        out.putProtocolVoList(asList(intParam(10), null));

        byte[] bytes = ByteBufUtil.getBytes(out.getBuf());
        // Reading starts at offset 0 and covers every written byte.
        BufferBuilder in = new BufferBuilder(bytes, 0, bytes.length);
        assertEquals(1, in.getInt());
        assertEquals(-3, in.getByte());
        assertTrue(in.getBoolean());
        assertEquals(-300, in.getShort());
        assertEquals(1L << 40, in.getLong());
        assertEquals(1.5f, in.getFloat(), 0);
        assertEquals(-2.25, in.getDouble(), 0);
        assertNull(in.getString());
        assertEquals("", in.getString());
        assertEquals("é中文", in.getString());
        assertEquals(asList((byte) 1, (byte) -1), in.getByteList());
        assertEquals(asList((short) 2, (short) -2), in.getShortList());
        assertNull(in.getIntList());
        assertEquals(asList(3L, -3L), in.getLongList());
        assertEquals(asList(0.5f), in.getFloatList());
        assertEquals(asList(0.25), in.getDoubleList());
        assertEquals(asList("a", null), in.getStringList());
        assertEquals(9, in.getProtocolVo(IntParam.class).param);
        List<IntParam> list = in.getProtocolVoList(IntParam.class);
        assertEquals(2, list.size());
        assertEquals(10, list.get(0).param);
        assertNull(list.get(1));
        // All bytes are consumed, which shows that no put wrote bytes that its get left unread.
        assertEquals(0, in.readableBytes());
    }

    @Test(expected = IndexOutOfBoundsException.class)
    public void stringLongerThanBytesLeftThrows() {
        BufferBuilder out = new BufferBuilder();
        // A string is laid out here by hand as a false flag, a length of 10 and a single byte.
        // getString, called on the same builder, then asks for more bytes than remain.
        out.putBoolean(false);
        out.putInt(10);
        out.putByte((byte) 'a');
        out.getString();
    }

    /**
     * Encoding and decoding use one buffer, so decode sees exactly what encode wrote. playerId and
     * cmd must survive for every cmd; only the form of the message depends on the cmd.
     */
    private static RelayProtocol relayRoundTrip(int cmd, int value) {
        RelayProtocol relay = new RelayProtocol();
        relay.playerId = 7;
        relay.cmd = cmd;
        relay.msg = intParam(value);
        BufferBuilder buffer = new BufferBuilder();
        relay.encode(buffer);
        RelayProtocol decoded = new RelayProtocol();
        decoded.decode(buffer);
        assertEquals(7, decoded.playerId);
        assertEquals(cmd, decoded.cmd);
        return decoded;
    }

    @Test
    public void relayKeepsBytesOutside41xxAndDecodes41xxOnMainServer() throws Exception {
        TestGame.start(); // ExtensionManager with @Command(4101) taking IntParam
        RelayProtocol raw = relayRoundTrip(2702, 5);
        // For 2702 the body is not decoded: msg stays null and bytes holds the IntParam's four
        // little-endian bytes.
        assertNull(raw.msg);
        assertArrayEquals(new byte[]{5, 0, 0, 0}, raw.bytes);

        // 4101 is a TestGame command that takes an IntParam, and here msg comes back as that type.
        RelayProtocol notice = relayRoundTrip(4101, 6);
        assertFalse(notice.msg == null);
        assertEquals(6, ((IntParam) notice.msg).param);
    }
}
