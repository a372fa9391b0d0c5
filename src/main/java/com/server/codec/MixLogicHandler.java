/*
 * Handles traffic on a mix link, where only relay packets are processed. Each is unwrapped into
 * its inner player, command and message and run by the extension manager. Any non-null result goes
 * back through the same channel via sendData2Sub, tagged with the player id. Closing, logout and
 * error handling come from LogicHandler.
 */
package com.server.codec;

import com.game.params.RelayProtocol;
import com.server.ExtensionManager;
import com.server.SessionManager;
import com.server.util.Profile;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

/**
 * 对用多通道的服务器，输出和业务逻辑
 *  - 1）作为子游戏，接收来自主游戏的协议
 *  - 2）作为主游戏，接收来自子游戏的通知
 */
public class MixLogicHandler extends LogicHandler {

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, ParamObject msg) throws Exception {
		if (CLOSED) {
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
		
		if(cmd == RelayProtocol.RELAY_CMD) {//中转协议
			RelayProtocol relay = (RelayProtocol) param;
			playerId = relay.playerId;
			cmd = relay.cmd;
			param = relay.msg;
		}else {//非中转协议直接忽略
			return;
		}
		
		Object rt = ExtensionManager.getInstance().execCommand(channel, playerId, cmd, param);
		if(rt != null) {
			SessionManager.sendData2Sub(channel, playerId, cmd, rt);
		}
		if(Profile.isOpen()){
			Profile.profile(cmd, System.currentTimeMillis()-t1);
		}
		
	}
}
