/*
 * Opens an outbound connection with a DataDecoder and LogicHandler pipeline, so that replies are
 * decoded and run as commands. connect must succeed before writeAndFlush or close are used, since
 * both use the channel it stores. isActive is the null-safe check.
 */
package com.server.socket;

import com.server.codec.DataDecoder;
import com.server.codec.LogicHandler;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Client {
    private static Log logger = LogFactory.getLog(Client.class);

    private Channel channel;
    private EventLoopGroup group;

	public boolean connect(String host, int port) {
        // Each connect builds a new one-thread event loop, which close or a failed connect shuts
        // down.
        group = new NioEventLoopGroup(1);
        try {
            Bootstrap b = new Bootstrap();
            b.group(group);
	        b.channel(NioSocketChannel.class);
	        
	        b.option(ChannelOption.TCP_NODELAY, true);
	        b.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10000);
	
	        b.handler(new ChannelInitializer<SocketChannel>() {
	            @Override
	            protected void initChannel(SocketChannel socketchannel) throws Exception {
	            	ChannelPipeline pipeline = socketchannel.pipeline();
	                pipeline.addLast(new DataDecoder());
	                pipeline.addLast("logic", new LogicHandler());
	            }
	        });
	        // Blocks until connected; a failure or the 10-second timeout goes to the catch.
	        channel = b.connect(host, port).sync().channel();
	
	        return true;
        } catch (Exception e) {
            logger.error("connect server fail，host=" + host + ",port=" + port);
            group.shutdownGracefully();
	        return false;
        } 
	}
	
	public void writeAndFlush(ByteBuf msg) {
		// An inactive channel cannot take the buffer, so it is released here to return its memory.
		if(channel.isActive())
		channel.writeAndFlush(msg);
		else
		msg.release();
	}
	
	public boolean isActive(){
		return channel != null && channel.isActive();
	}
	
	public void close(){
		try {
			// If interrupted while waiting for the close, the error is logged and the group is
			// left running.
			channel.close().sync();
			group.shutdownGracefully();
		} catch (InterruptedException e) {
			logger.error("close connect fail", e);
		}
	}
}
