/*
 * Tracks connected players' channels and sends encoded messages to one player, a list of players,
 * a named group or everyone, plus relay frames to a mix server or a sub-server. A player's id and
 * level are stored as attributes on the channel, while allSessions and the group map find channels
 * by player id and by group name. A single send encodes on the caller's thread. A send to many
 * players is handed to a three-thread pool, which encodes once and writes a retained duplicate of
 * that buffer to each channel. Every outgoing frame begins with a length field, counting the bytes
 * after it, and the command number.
 */
package com.server;

import com.game.params.BufferBuilder;
import com.game.params.IProtocol;
import com.game.params.RelayProtocol;
import com.server.codec.LogicHandler;
import com.server.socket.Client;
import com.server.util.MyTheadFactory;
import com.server.util.ServerLogger;
import com.server.util.Util;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.util.AttributeKey;
import io.netty.util.ReferenceCountUtil;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 后端链接管理器
 */

public class SessionManager {
    /**
     * Set by addSession and read by getPlayerId; a channel without it reads as player 0.
     */
    private static final AttributeKey<Integer> PLAYER_ID = AttributeKey.valueOf("id");
    /**
     * Set by setPlayerLev; when it is missing the level reads as 0, which sendMsgToAll treats as
     * too low.
     */
    private static final AttributeKey<Integer> LEV = AttributeKey.valueOf("lv");
    public static final AttributeKey<Integer> MIX = AttributeKey.valueOf("mix");
    private static SessionManager instance = new SessionManager();
    private Map<Integer, Channel> allSessions = new ConcurrentHashMap<Integer, Channel>();
    private ConcurrentHashMap<String, SessionGroup> sessionGroups = new ConcurrentHashMap<>();
    /**
     * Broadcasts share these three threads, so two broadcasts to the same players can run
     * concurrently and arrive in either order.
     */
    private final ExecutorService msgTheads = Executors.newFixedThreadPool(3, new MyTheadFactory("MsgPool"));
    /**
     * Counts addSession calls minus removeSession calls rather than reading the map size, so each
     * add needs exactly one matching remove.
     */
    private AtomicInteger count = new AtomicInteger(0);
    private static Client client = null;

    private SessionManager() {

    }

    public Map<Integer, Channel> getAllSessions() {
        return allSessions;
    }

    public boolean isActive(int playerId) {
        Channel channel = SessionManager.getInstance().getChannel(playerId);
        if (channel == null || !channel.isActive()) {
            return false;
        }
        return true;
    }

    public Channel getChannel(int playerId) {
        return allSessions.get(playerId);
    }

    public static SessionManager getInstance() {
        return instance;
    }

    /**
     * Maps the id to the channel and tags the channel with the id; any earlier channel for that id
     * is replaced in the map.
     */
    public void addSession(int playerId, Channel channel) {
        allSessions.put(playerId, channel);
        channel.attr(PLAYER_ID).set(playerId);
        count.incrementAndGet();
    }

    public void removePlayerAttr(Channel channel) {
        channel.attr(PLAYER_ID).remove();
        channel.attr(LEV).remove();
    }

    public void removeSession(int playerId) {
        allSessions.remove(playerId);
        count.decrementAndGet();
    }

    public int getOnlineCount() {
        return count.get();
    }

    public void sendMsg(int cmd, IProtocol msg, int playerId) {
        sendMsg(allSessions.get(playerId), cmd, msg);
    }

    private void sendMsg(Channel channel, int cmd, Object msg) {
        if (channel == null || !channel.isActive()) {
            return;
        }
        sendDataInner(channel, cmd, msg);
    }

    static private ByteBuf safeDuplicate(ByteBuf buf) {
        // duplicate shares the bytes but has its own indexes, and retain adds one reference that
        // the channel releases after writing. With three recipients the count rises from 1 to 4,
        // the writes bring it back to 1 and the final release frees the buffer.
        return buf.duplicate().retain();
    }

    public void sendMsg(int cmd, Object msg, Collection<Integer> playerIds) {
        // playerIds is iterated later on a pool thread, so the caller must not change it after
        // this call.
        msgTheads.execute(new Runnable() {
            @Override
            public void run() {
                ByteBuf bbuf = genSendData(cmd, msg);
                for (Integer playerId : playerIds) {
                    Channel channel = allSessions.get(playerId);
                    if (channel == null || !channel.isActive()) {
                        continue;
                    }
                    channel.writeAndFlush(safeDuplicate(bbuf));
                }
                ReferenceCountUtil.release(bbuf);
            }
        });

    }


    private SessionGroup getSessionGroup(String groupName) {
        SessionGroup sessionGroup = sessionGroups.get(groupName);

        // The group is created on first use, so even a lookup or a removal leaves an empty group
        // behind; putIfAbsent makes two racing callers end up with the same instance.
        if (sessionGroup == null) {
            sessionGroup = new SessionGroup(groupName);
            SessionGroup oldGroup = sessionGroups.putIfAbsent(groupName, sessionGroup);
            if (oldGroup != null) {
                return oldGroup;
            }

        }
        return sessionGroup;
    }

    public void addToGroup(String groupName, Channel channel) {
        SessionGroup sessionGroup = this.getSessionGroup(groupName);
        // The group key comes from the channel's player-id attribute, so a channel added before
        // addSession is filed under 0.
        int pid = getPlayerId(channel);
        sessionGroup.addChannel(pid, channel);
    }

    // 可用于遍历
    public Collection<Channel> getGroupChannels(String groupName) {
        return this.getSessionGroup(groupName).channels();
    }

    public void removeFromGroup(String groupName, int playerId) {
        SessionGroup sessionGroup = this.getSessionGroup(groupName);
        sessionGroup.removeChannel(playerId);
    }

    public void removeGroup(String groupName) {
        sessionGroups.remove(groupName);
    }

    public void sendMsgToGroup(String groupName, int cmd, Object msg) {
        sendMsgToGroup(groupName, cmd, msg, null);
    }

    public void sendMsgToGroup(String groupName, int cmd, Object msg, Channel except) {
        SessionGroup group = this.getSessionGroup(groupName);
        if (group == null) {
            return;
        }
        msgTheads.execute(new Runnable() {
            @Override
            public void run() {
                ByteBuf bbuf = genSendData(cmd, msg);
                for (Channel channel : group.channels()) {
                    if(except != null && channel == except) continue;
                    if (channel == null || !channel.isActive()) {
                        continue;
                    }
                    if (channel.isWritable()) {
                        channel.writeAndFlush(safeDuplicate(bbuf));
                    } else {
                        // A channel above its write-buffer high-water mark gets the data queued
                        // without a flush; it goes out on that channel's next flush.
                        channel.write(safeDuplicate(bbuf));
                    }
                }
                ReferenceCountUtil.release(bbuf);
            }
        });
    }

    public void sendMsgToAll(int cmd, Object msg) {
        msgTheads.execute(new Runnable() {
            @Override
            public void run() {
                ByteBuf bbuf = genSendData(cmd, msg);
                for (Channel channel : allSessions.values()) {
                    if (channel == null || !channel.isActive()) {
                        continue;
                    }
                    // Only channels with a level above 15 receive the message; a channel with no
                    // level set reads as 0 and is skipped.
                    if (getPlayerLev(channel) <= 15) {
                        continue;
                    }
                    if (channel.isWritable()) {
                        channel.writeAndFlush(safeDuplicate(bbuf));
                    } else {
                        ServerLogger.warn("channel cann't write--:"+getPlayerId(channel));
                        channel.write(safeDuplicate(bbuf));
                    }
                }
                ReferenceCountUtil.release(bbuf);
            }
        });


    }

    /**
     * Only closes the channels; their entries stay in allSessions until removeSession is called.
     */
    public void dispose() {
        for (Channel channel : allSessions.values()) {
            channel.close();
        }
    }

    /**
     * 根據playerId踢出玩家
     *
     * @param playerId
     */
    public void kick(int playerId) {
        // Only closes the channel; the map entry and the count change only through removeSession.
        Channel channel = allSessions.get(playerId);
        if (channel != null) {
            channel.close();
        }
    }

    /**
     * 獲得Playerid
     *
     * @param channel
     * @return
     */
    public int getPlayerId(Channel channel) {
        Integer playerId = channel.attr(PLAYER_ID).get();
        return playerId != null ? playerId : 0;
    }

    public int getPlayerLev(Channel channel) {
        Integer l = channel.attr(LEV).get();
        return l != null ? l : 0;
    }

    public void setPlayerLev(int playerId, int lev) {
        // The player must have a registered channel; otherwise getChannel returns null and this
        // throws NullPointerException.
        getChannel(playerId).attr(LEV).set(lev);
    }


    /**
     * 发送协议
     *
     * @param channel
     * @param cmd
     * @param msg
     */
    public static void sendDataInner(Channel channel, int cmd, Object msg) {
        if (msg instanceof Integer) {
            System.out.println();
        }
        channel.writeAndFlush(genSendData(cmd, msg));
    }

    public int getMixActivity(Channel channel) {
        Integer actId = channel.attr(MIX).get();
        return actId != null ? actId : 0;
    }

    public static void sendData2Mix(int playerId, int cmd, Object obj) {
        if (client.isActive()) {
            RelayProtocol relayProtocol = new RelayProtocol();
            relayProtocol.playerId = playerId;
            relayProtocol.cmd = cmd;
            if (obj != null) {
                // The cast throws ClassCastException for a non-null object that isn't an
                // IProtocol.
                relayProtocol.msg = (IProtocol) obj;
            }
            ByteBuf buf = getSendMixData(RelayProtocol.RELAY_CMD, relayProtocol);
            client.writeAndFlush(buf);
        }
    }

    public static void setClient(Client client) {
        SessionManager.client = client;
    }

    /**
     * 不通过 playerId来获取 连接
     *
     * @param channel
     * @param playerId
     * @param cmd
     * @param obj
     */
    public static void sendData2Sub(Channel channel, int playerId, int cmd, Object obj) {
        if (channel == null || !channel.isActive()) {
            return;
        }

        RelayProtocol relayProtocol = new RelayProtocol();
        relayProtocol.playerId = playerId;
        relayProtocol.cmd = cmd;
        if (obj != null) {
            relayProtocol.msg = (IProtocol) obj;
        }
        ByteBuf buf = getSendMixData(RelayProtocol.RELAY_CMD, relayProtocol);
        channel.writeAndFlush(buf);
    }

    // 此处写发送给从服的头
    public static ByteBuf getSendMixData(int cmd, Object msg) {
        // Takes the encoded body minus its first four bytes, the slot that genSendData overwrites
        // with length and command. The frame is then a short length, a zero int, a short command,
        // the body and a zero int, written big-endian because Unpooled buffers are big-endian. A
        // 6-byte body gives length 16 (10 + 6, the bytes after the length field) and an 18-byte
        // frame.
        ByteBuf msgbuf = LogicHandler.encode(msg);
        byte[] src = new byte[msgbuf.readableBytes() - 4];
        msgbuf.getBytes(4, src);
        msgbuf.release();
        ByteBuf buf = Unpooled.buffer(8 + src.length + 4);
        buf.writeShort(10 + src.length).writeInt(0).writeShort(cmd).writeBytes(src).writeInt(0);
        return buf;
    }


    public void sendMsgWithBytes(int cmd,byte[] bytes,int playerid){
        Channel ch = this.getChannel(playerid);
        if(ch != null && ch.isActive()){
            BufferBuilder bufferBuilder = new BufferBuilder();
            // Two zero shorts reserve room for the length and the command, which are filled in
            // once the payload size is known.
            bufferBuilder.putShort((short)0);
            bufferBuilder.putShort((short)0);
            if(bytes != null){
                bufferBuilder.getBuf().writeBytes(bytes);
            }
            ByteBuf buf = bufferBuilder.getBuf();
            // The length leaves out only its own two bytes: 10 payload bytes make 14 readable
            // bytes and a length of 12.
            byte []len = Util.shortToBytes((short)(buf.readableBytes()-2));
            byte[] sCmd = Util.shortToBytes((short)cmd);
            buf.setBytes(0,len);
            buf.setBytes(2,sCmd);
            ch.writeAndFlush(buf);
        }
    }

    private static ByteBuf genSendData(int cmd, Object msg) {
        ByteBuf buf = LogicHandler.encode(msg);
        // Uses the same framing: the length at offset 0 counts everything after it (20 readable
        // bytes give 18), and the command sits at offset 2; as a short, the field holds at most
        // 32767.
        byte[] len = Util.shortToBytes((short) (buf.readableBytes() - 2));
        byte[] sCmd = Util.shortToBytes((short) cmd);
        buf.setBytes(0, len);
        buf.setBytes(2, sCmd);
        if (buf.readableBytes() >= 15000) {
            ServerLogger.warn("Max Msg Size:" + cmd + " Size:" + buf.readableBytes());
        }
        return buf;
    }
}
