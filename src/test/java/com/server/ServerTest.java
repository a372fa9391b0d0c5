package com.server;

import org.junit.Test;

public class ServerTest {

    @Test
    public void loginThenCommandReplyAndCloseLogsOut() throws Exception {
        TestClient client = new TestClient(TestGame.start());
        client.send(1002, 5); // needs login
        client.send(1999, 5); // no such command
        client.expectNothing();

        client.send(1001, 101);
        client.expect(1001, 101);
        client.send(1002, 5);
        client.expect(1002, 10105);

        client.logout(101);
    }
}
