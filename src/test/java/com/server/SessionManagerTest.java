/*
 * Sends through SessionManager to three logged-in players: to one id, to a list of ids, to a named
 * group with and without an excluded channel, and to everyone by level. It then sends raw bytes,
 * kicks one player and disposes of the remaining sessions, each of which ends in a logout.
 */
package com.server;

import static com.server.TestClient.param;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class SessionManagerTest {
    private final SessionManager sessions = SessionManager.getInstance();

    @Test
    public void sendsToOnePlayerListGroupAndHighLevelsThenKicks() throws Exception {
        TestGame.start();
        // Other tests share the singleton, so the count is compared with its starting value rather
        // than an absolute number.
        int before = sessions.getOnlineCount();
        TestClient a = TestClient.login(601);
        TestClient b = TestClient.login(602);
        TestClient c = TestClient.login(603);
        assertEquals(before + 3, sessions.getOnlineCount());
        assertNotNull(sessions.getChannel(601));
        assertTrue(sessions.isActive(601));

        sessions.sendMsg(3001, param(1), 601);
        a.expect(3001, 1);
        sessions.sendMsg(3002, param(2), Arrays.asList(602, 603));
        b.expect(3002, 2);
        c.expect(3002, 2);

        for (int playerId = 601; playerId <= 603; playerId++) {
            sessions.addToGroup("room", sessions.getChannel(playerId));
        }
        // The channel passed last is left out, so 601 gets nothing.
        sessions.sendMsgToGroup("room", 3003, param(3), sessions.getChannel(601));
        b.expect(3003, 3);
        c.expect(3003, 3);
        a.expectNothing();
        // Removal goes by player id, even though the players were added by channel.
        sessions.removeFromGroup("room", 603);
        sessions.sendMsgToGroup("room", 3004, param(4));
        a.expect(3004, 4);
        b.expect(3004, 4);
        c.expectNothing();

        sessions.setPlayerLev(601, 16);
        sessions.setPlayerLev(602, 15);
        // Player 601 at level 16 receives this, while 602 at level 15 and 603 with no level set do
        // not.
        sessions.sendMsgToAll(3005, param(5));
        a.expect(3005, 5);
        b.expectNothing();
        c.expectNothing();

        sessions.sendMsgWithBytes(3006, new byte[]{7, 8, 9}, 602);
        // 0x0bbe is 3006 as a big-endian cmd, and the bytes follow unchanged with no encoding.
        assertArrayEquals(new byte[]{0x0b, (byte) 0xbe, 7, 8, 9}, b.readFrame());

        // Kicking closes the connection and runs the logout handler.
        sessions.kick(603);
        c.expectClosed();
        assertTrue(TestGame.awaitLogout(603));
        assertFalse(sessions.isActive(603));

        sessions.dispose();
        a.expectClosed();
        b.expectClosed();
        assertTrue(TestGame.awaitLogout(601));
        assertTrue(TestGame.awaitLogout(602));
    }
}
