/*
 * Drives the shared test server over a plain socket. Unknown commands and commands sent before
 * login get no reply, and a body that fails to decode closes the connection without running its
 * command.
 */
package com.server;

import static org.junit.Assert.assertNull;

import java.util.concurrent.TimeUnit;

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
        // 10105 is 101 * 100 + 5 from TestGame.echo.
        client.expect(1002, 10105);

        client.logout(101);
    }

    @Test
    public void bodyThatFailsToDecodeClosesWithoutRunningCommand() throws Exception {
        TestClient client = TestClient.login(102);
        TestGame.calls.clear();
        client.sendEmpty(4101); // IntParam needs 4 bytes
        client.expectClosed();
        // A 300 ms wait confirms that notice never ran.
        assertNull(TestGame.calls.poll(300, TimeUnit.MILLISECONDS));
        client.logout(102);
    }
}
