/*
 * Cuts the inbound byte stream into frames and turns each into a ParamObject for the next handler.
 * A frame is a 2-byte length, then length-4 data bytes (a 4-byte player id, a 2-byte command, then
 * the body), then a 4-byte timestamp. Frames that fail the anti-cheat check are dropped. The
 * others get their body decoded into the command's protocol object.
 */
package com.server.codec;

import com.game.params.BufferBuilder;
import com.game.params.IProtocol;
import com.server.ExtensionManager;
import com.server.SessionManager;
import com.server.util.ServerLogger;
import com.server.util.Util;
import com.server.validate.AntiCheatService;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

/**
 * 解码器,netty中使用这个类控制包完整性
 * 
 */
public class DataDecoder extends ByteToMessageDecoder {

	/** 是否已经关闭 */
	public static volatile boolean CLOSED = false;
	@Override
	protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
		//网络包解码，获得命令和数据
		//closed标志位
		if (CLOSED) {
			return;
		}
		//收到的字节数不足2，返回
		if (in.readableBytes() < 2) {
            return;
        }

		// Lets a short frame be rewound, so its length is read again when more bytes arrive.
		in.markReaderIndex();//标记当前请求位置
		short params_length = in.readShort();//包长度
		
		//包长度不合法，丢弃
		if (params_length > 100000 || params_length < 0) {
			int sessionId = SessionManager.getInstance().getPlayerId(ctx.channel());
			ServerLogger.warn("msg length err ", in.readInt() , ctx.channel().remoteAddress(), params_length, sessionId);
			ctx.close();
			byte [] data = new byte[6];
			in.readBytes(data);
			int playerId = Util.bytesToInt(data, 0);
			int cmd = Util.bytesToShort(data, 4);
			ServerLogger.warn("msg length err2 ", playerId , cmd);
			return;
		}
		//包字节数不足，直接返回
		if (in.readableBytes() < params_length) {
			in.resetReaderIndex();
			return;
		}
		
		byte[] data = new byte[params_length - 4];
		in.readBytes(data);//读取包体
		short cmd;

		int packetPlayerId = Util.bytesToInt(data, 0);
		cmd = Util.bytesToShort(data, 4);
		
		int timestamp = in.readInt();
		Channel channel=ctx.channel();
		int playerId = SessionManager.getInstance().getPlayerId(channel);
		// The frame's bytes are already consumed, so a rejected packet is simply skipped and
		// decoding goes on at the next frame.
		if (!AntiCheatService.getInstance().checkPackage(playerId, data, cmd, packetPlayerId, timestamp,channel )) {
			return;
		}
		
		Object paramObj = null;
		try {
			paramObj = ExtensionManager.getInstance().getParamObj(cmd);
			// A command with no protocol object still goes on, with a null param.
			if(paramObj != null) {
				BufferBuilder bodyReader = new BufferBuilder(data, 6, data.length-6);
				try {
					((IProtocol)paramObj).decode(bodyReader);					
				}
				finally {
					bodyReader.getBuf().release();
				}
			}
		} catch (Exception e) {
			ServerLogger.err(e, "protobuff decode err:" + cmd);
			channel.close();
			return;
		}
		
		out.add(new ParamObject(cmd, playerId, paramObj));
	}
}
