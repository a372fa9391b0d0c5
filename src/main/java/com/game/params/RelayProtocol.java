/*
 * Wraps a forwarded message as a player id and a command number followed by the message body.
 * Depending on the server mode and the command, the body is decoded into a typed object or kept as
 * raw bytes.
 */
package com.game.params;

import com.server.ExtensionManager;

/**
 * 服务器转发协议类
 */
public class RelayProtocol implements IProtocol {
    public static final int RELAY_CMD = 4100;

    public int playerId;
    public int cmd;
    public IProtocol msg;
    public byte[] bytes;
    private static boolean isMixServer = false;

    static {
        // Read once, when the class loads: if the mixService system property is set at all, every
        // body gets typed decoding.
        isMixServer = System.getProperty("mixService") != null;
    }

    @Override
    public void decode(BufferBuilder reader) {
        playerId = reader.getInt();// 对应player id
        cmd = reader.getInt();// 对应命令号
        if (isMixServer) {
            msg = (IProtocol) ExtensionManager.getInstance().getParamObj(cmd);
            if (msg != null)
                msg.decode(reader);
        } else {
            // Integer division selects commands 4100 to 4199. That range includes RELAY_CMD
            // itself, so nested relays are decoded; any other command keeps the remaining bytes as
            // they are.
            if (cmd / 100 == 41) {
                msg = (IProtocol) ExtensionManager.getInstance().getParamObj(cmd);
                if (msg != null)
                    msg.decode(reader);
            } else {
                if (reader.readableBytes() > 0) {
                    this.bytes = new byte[reader.readableBytes()];
                    reader.getBuf().readBytes(bytes);
                }
            }
        }
    }

    @Override
    public void encode(BufferBuilder builder) {
        builder.putInt(playerId);
        builder.putInt(cmd);
        if (msg != null)
            msg.encode(builder);
    }
}
