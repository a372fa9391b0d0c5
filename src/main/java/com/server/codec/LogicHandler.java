/*
 * Runs decoded commands and writes their replies. A relay packet is unwrapped into its inner
 * player, command and message, and the player's own channel is looked up. Commands that the mix
 * check accepts are forwarded instead of being run here. All other commands go to the extension
 * manager, and a non-null result is sent back on the channel under the same command. The static
 * encode helpers build outgoing buffers.
 */
package com.server.codec;

import com.game.params.BufferBuilder;
import com.game.params.IProtocol;
import com.game.params.RelayProtocol;
import com.server.ExtensionManager;
import com.server.SessionManager;
import com.server.util.Profile;
import com.server.util.ServerLogger;
import com.server.validate.MixSupportor;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * 输出和业务逻辑
 * 
 */
public class LogicHandler extends SimpleChannelInboundHandler<ParamObject> {

	/**
	 * When set, channelRead0 drops every message.
	 */
	public static boolean CLOSED = false;//是否处于关闭状态
	//多通道子游戏的协议
	public static Map<Integer, Object> relayProtocols = new HashMap<Integer, Object>();
	
	@Override
	protected void channelRead0(ChannelHandlerContext ctx, ParamObject msg) throws Exception {
		if (CLOSED){
			return;
		}
		long t1 = 0;
		if(Profile.isOpen()){
			t1 = System.currentTimeMillis();
		}
		Channel channel = ctx.channel();
		int playerId = msg.playerId;
		int cmd = msg.cmd;
		Object param = msg.param;
		ServerLogger.debug("receive cmd : " + cmd);
		if(cmd == RelayProtocol.RELAY_CMD) {//多通道
			RelayProtocol relay = (RelayProtocol) param;
			playerId = relay.playerId;
			cmd = relay.cmd;
			param = relay.msg;
			channel = SessionManager.getInstance().getChannel(playerId);
			// Relayed mix commands are forwarded with their original raw bytes rather than the
			// decoded message.
			if(MixSupportor.checkCmd(cmd)) {//发给MixService
				SessionManager.getInstance().sendMsgWithBytes(relay.cmd, relay.bytes, relay.playerId);
				return;
			}
		}else {
			// A direct mix command is forwarded only while the channel has a positive mix
			// activity; otherwise it is run here.
			if(MixSupportor.checkCmd(cmd) && SessionManager.getInstance().getMixActivity(channel) > 0) {//与MixService连通
				SessionManager.sendData2Mix(playerId, cmd, param);
				return;
			}
		}
		
		Object rt = ExtensionManager.getInstance().execCommand(channel, playerId, cmd, param);
		if(rt != null) {
			SessionManager.sendDataInner(channel, cmd, rt);
		}
		if(Profile.isOpen()){
			Profile.profile(cmd, System.currentTimeMillis()-t1);
		}

	}
	
	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		int playerId = SessionManager.getInstance().getPlayerId(ctx.channel());
		// Logout runs only for a channel bound to a positive player id.
		if(playerId > 0 && !ctx.channel().isActive()){
			ExtensionManager.getInstance().handleLogout(playerId);
		}
		super.channelInactive(ctx);
	}

	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		ServerLogger.err(cause, "channel err:" + ctx.channel().remoteAddress());
		ctx.close();
	}

	
	public static ByteBuf encode(Object params) {
		BufferBuilder result = new BufferBuilder();
		// Two zero shorts reserve a 4-byte header, length then command, in front of the body.
		short packet_length = 0;
		result.putShort(packet_length);
		short cmd = 0;
		result.putShort(cmd);
		if (null != params) {
			try {
				((IProtocol)params).encode(result);
			} catch (Exception e) {
				// On encode failure the buffer is released and null is returned, so callers must
				// check for null.
				result.getBuf().release();
				ServerLogger.err(e, "encode err:" + params.toString());
				return null;
			}
		}
		return result.getBuf();
	}
	
	/**
	 * Same as encode(Object); cmd is used only in the error log.
	 */
	public static ByteBuf encode(Object params, int cmd) {
		BufferBuilder result = new BufferBuilder();
		short packet_length = 0;
		result.putShort(packet_length);
		short _cmd = 0;
		result.putShort(_cmd);
		if (null != params) {
			try {
				((IProtocol)params).encode(result);
			} catch (Exception e) {
				result.getBuf().release();
				ServerLogger.err(e, "encode err:" + params.toString() + "cmd ====>" + cmd);
				return null;
			}
		}
		return result.getBuf();
	}

}
