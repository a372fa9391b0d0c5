/*
 * Tests Util's byte conversions, its main method, randInt and sendSocketData. Each short or int is
 * encoded and decoded back, main must print nothing, 1000 randInt draws must stay in range and hit
 * both ends, and one sendSocketData call must produce a fixed byte frame.
 */
package com.server.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.server.validate.IntParam;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class UtilTest {

    @Test
    public void bytesRoundTripAndMainPrintsNoMismatch() {
        for (int value : new int[]{1, 200, 1000, 32767}) {
            assertEquals(value, Util.bytesToShort(Util.shortToBytes((short) value), 0));
            assertEquals(value, Util.BytesToShort(Util.shortToBytes((short) value), 0));
        }
        // -5 and Integer.MAX_VALUE check that the sign and the top bits survive the int round
        // trip.
        for (int value : new int[]{1, 200, 1000, -5, Integer.MAX_VALUE}) {
            assertEquals(value, Util.bytesToInt(Util.intToBytes(value), 0));
        }
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            Util.main(new String[0]);
        } finally {
            // Restoring in finally keeps later tests printing to the real console even if main
            // throws.
            System.setOut(out);
        }
        assertEquals("", printed.toString());
    }

    @Test
    public void randIntCoversBothEnds() {
        boolean[] seen = new boolean[8];
        // With 1000 draws, the chance of never seeing a given end is (5/6)^1000, which is
        // negligible.
        for (int i = 0; i < 1000; i++) {
            int value = Util.randInt(1, 6);
            assertTrue(value >= 1 && value <= 6);
            seen[value] = true;
        }
        assertTrue(seen[1] && seen[6]);
    }

    @Test
    public void sendSocketDataWritesDecoderFrame() {
        IntParam param = new IntParam();
        param.param = 5;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Util.sendSocketData(new BufferedOutputStream(bytes), 1002, param, 8, 99);
        // [length 2][sessionId - 1: 4][type 2][body][checksum 4]
        assertArrayEquals(new byte[]{0, 14, 0, 0, 0, 7, 0x03, (byte) 0xea, 5, 0, 0, 0, 0, 0, 0, 99}, bytes.toByteArray());
    }
}
