/*
 * Checks the outgoing Client against a port where nothing listens and against a live one. It also
 * checks the two static CLOSED switches that make the server drop incoming packets. Each switch is
 * reset in finally, so later tests on the shared server still get replies.
 */
package com.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.server.codec.DataDecoder;
import com.server.codec.LogicHandler;
import com.server.socket.Client;

import org.junit.Test;

public class ClientAndShutdownTest {

    @Test(timeout = 10000)
    public void connectWhereNothingListensFailsAndCloseEndsALiveConnection() throws Exception {
        Client client = new Client();
        // freePort has already closed its socket, so nothing listens there and connect returns
        // false.
        assertFalse(client.connect("127.0.0.1", TestGame.freePort()));
        assertFalse(client.isActive());

        assertTrue(client.connect("127.0.0.1", TestGame.start()));
        client.close(); // the server keeps its end open
        assertFalse(client.isActive());
    }

    @Test
    public void closedSwitchesDropPackets() throws Exception {
        TestClient client = TestClient.login(801);
        DataDecoder.CLOSED = true;
        try {
            client.send(1002, 1);
            client.expectNothing();
        } finally {
            DataDecoder.CLOSED = false;
        }
        client.logout(801);

        client = TestClient.login(802);
        LogicHandler.CLOSED = true;
        try {
            client.send(1002, 1);
            client.expectNothing();
        } finally {
            LogicHandler.CLOSED = false;
        }
        // Once LogicHandler.CLOSED is cleared, the same session answers again: 80202 is 802 * 100
        // + 2.
        client.send(1002, 2);
        client.expect(1002, 80202);
        client.logout(802);
    }
}
