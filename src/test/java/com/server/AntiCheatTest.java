/*
 * Exercises AntiCheatService on the shared test server: serial numbers and checksums, commands
 * exempted from one check or the other, the clear operation, and heartbeat timing. Each rejection
 * is seen as a 1007 frame carrying the error code, after which the connection closes. The service
 * is a JVM-wide singleton, so the tests log in with validation off, switch it on only when needed,
 * and switch it off again after each test.
 */
package com.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.server.validate.AntiCheatService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

public class AntiCheatTest {
    private final AntiCheatService service = AntiCheatService.getInstance();

    /** The key's three digits weight the bytes of [serial 4][cmd 2][IntParam body] in turn. */
    private int checkSum(int playerId, int serialNum, int cmd, int value) {
        int key = service.getPrivateKey(playerId);
        // Each weight is one digit of the key, and byte i uses weight i % 3. Example: key 352,
        // serial 0, cmd 1002 and value 1 give the bytes 0,0,0,0,3,234,1,0,0,0, so the sum is 5*3 +
        // 2*234 + 3*1 = 486.
        int[] weights = {key / 100, key / 10 % 10, key % 10};
        // ByteBuffer starts big-endian, so the serial and cmd are written high byte first. Only
        // the body int is switched to little-endian.
        ByteBuffer data = ByteBuffer.allocate(10).putInt(serialNum).putShort((short) cmd);
        data.order(ByteOrder.LITTLE_ENDIAN).putInt(value);
        int sum = 0;
        for (int i = 0; i < 10; i++) {
            sum += weights[i % 3] * (data.array()[i] & 0xff);
        }
        return sum;
    }

    private void sendValid(TestClient client, int playerId, int cmd, int value) {
        // This reads the expected serial without advancing it. An accepted packet moves it on,
        // which is why the replay below fails.
        int serialNum = service.getSerialNum(playerId).get();
        client.send(cmd, value, serialNum, checkSum(playerId, serialNum, cmd, value));
    }

    @After
    public void validationOff() {
        // Other tests in the JVM expect validation to be off.
        service.setValidate(false);
    }

    @Test
    public void rightSerialAndChecksumRunThenRepeatedSerialKicksWith11() throws Exception {
        TestClient client = new TestClient(TestGame.start());
        service.setValidate(true);
        // No player id is known yet on this connection, so the login packet is signed with player
        // 0's serial and key.
        sendValid(client, 0, 1001, 201);
        client.expect(1001, 201);
        int serialNum = service.getSerialNum(201).get();
        sendValid(client, 201, 1002, 1);
        // 20101 is 201 * 100 + 1 from TestGame.echo.
        client.expect(1002, 20101);

        // The serial saved before the last accepted packet is sent again with a correct checksum,
        // so only the serial check can fail.
        client.send(1002, 1, serialNum, checkSum(201, serialNum, 1002, 1));
        client.expect(1007, AntiCheatService.NUM_ERR);
        client.expectClosed();
        client.logout(201);
    }

    @Test
    public void wrongChecksumKicksWith12() throws Exception {
        TestClient client = TestClient.login(202);
        service.setValidate(true);
        // The serial is right but the checksum is 0, so only the checksum check fails.
        client.send(1002, 1, service.getSerialNum(202).get(), 0);
        client.expect(1007, AntiCheatService.KEY_ERR);
        client.expectClosed();
        client.logout(202);
    }

    @Test
    public void listedCmdsSkipTheirCheckAndNoValidationPassesAll() throws Exception {
        TestClient client = TestClient.login(203);
        service.setSafeCmd("1003");
        service.setNoSerialNumCmd("1004");
        service.setValidate(true);
        // 1003 passes with checksum 0 but still has to carry the right serial.
        client.send(1003, 1, service.getSerialNum(203).get(), 0);
        client.expect(1003, 20301);
        // 1004 passes with serial 99 but still has to carry the checksum that matches 99.
        client.send(1004, 2, 99, checkSum(203, 99, 1004, 2));
        client.expect(1004, 20302);

        service.setValidate(false);
        // With validation off, a wrong serial and a zero checksum both pass.
        client.send(1002, 3, 99, 0);
        client.expect(1002, 20303);
        client.logout(203);
    }

    @Test
    public void clearGivesNewSerialNumAndKey() {
        AtomicInteger serialNum = service.getSerialNum(204);
        int key = service.getPrivateKey(204);
        boolean newKey = false;
        // A clear may hand back the same key, so up to 50 clears are tried.
        for (int i = 0; i < 50 && !newKey; i++) {
            service.clear(204);
            newKey = service.getPrivateKey(204) != key;
        }
        assertTrue(newKey);
        // The serial counter is replaced by a new object rather than reset in place.
        assertNotSame(serialNum, service.getSerialNum(204));
    }

    @Test
    public void fifthEarlyHeartbeatKicksWith13() throws Exception {
        TestClient client = TestClient.login(205);
        assertTrue(service.checkHeart(205)); // first one only records its time
        for (int i = 0; i < 4; i++) {
            assertTrue(service.checkHeart(205));
        }
        // All the calls come back to back, so each is early. Four early beats after the first
        // pass, and the fifth fails, sends HEART_ERR and closes.
        assertFalse(service.checkHeart(205));
        client.expect(1007, AntiCheatService.HEART_ERR);
        client.expectClosed();
        client.logout(205);
    }
}
