/*
 * Starts the TCP listener that reads client frames. Each accepted connection gets a DataDecoder on
 * its I/O thread and a fresh instance of the given LogicHandler class. That handler runs on a
 * shared 16-thread executor group, so game logic does not block network I/O. init returns once the
 * port is bound, and logLogicGroupLog reports the backlog of that group.
 */
package com.server.socket;

import com.server.codec.DataDecoder;
import com.server.codec.LogicHandler;
import com.server.util.ServerLogger;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.EventExecutor;
import io.netty.util.concurrent.EventExecutorGroup;
import io.netty.util.concurrent.SingleThreadEventExecutor;

import java.net.InetSocketAddress;

/**
 * 开启Socket服务器，并且开始监听端口
 * 
 */
public class Server {
	private int port;
	private Class<? extends LogicHandler> handler;
	/**
	 * Static, so every Server shares these 16 threads; Netty pins each channel's handler to one of
	 * them, which keeps that channel's commands in order.
	 */
	private static final EventExecutorGroup group = new DefaultEventExecutorGroup(16);
	
	public   Server(int port, Class<? extends LogicHandler> clazz) {
		this.port = port;
		this.handler = clazz;
	}

	public void init() {
		NioEventLoopGroup bossGroup = new NioEventLoopGroup();
		NioEventLoopGroup workerGroup = new NioEventLoopGroup();
		try {
			ServerBootstrap b = new ServerBootstrap();
			b.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class).childHandler(new ChannelInitializer<SocketChannel>() {
						@Override
						public void initChannel(SocketChannel ch) throws Exception {
							ChannelPipeline pipeline = ch.pipeline();
							pipeline.addLast(new DataDecoder());
							// newInstance needs a public no-argument constructor; a separate
							// handler per channel keeps handler state unshared.
							pipeline.addLast(group, "logic", handler.newInstance());
						}
					});
			// 配置buf分配器
			b.option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT);
			// option applies to the listening socket, childOption to each accepted connection.
			b.option(ChannelOption.SO_KEEPALIVE, true);
			b.option(ChannelOption.TCP_NODELAY, true);
			b.childOption(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT);
			b.childOption(ChannelOption.SO_KEEPALIVE, true);
			b.childOption(ChannelOption.TCP_NODELAY, true);
			// 设置 -DserverHost 时只监听该地址（如 127.0.0.1），否则监听所有地址
			String host = System.getProperty("serverHost");
			b.bind(host == null ? new InetSocketAddress(port) : new InetSocketAddress(host, port)).sync();
		} catch (Exception e) {
			ServerLogger.err(e, "Start Socket Server Error!");
			bossGroup.shutdownGracefully();
			workerGroup.shutdownGracefully();
		}
	}
	
	public static void logLogicGroupLog() {
		for (EventExecutor executor : group) {
			// The cast holds because the children of DefaultEventExecutorGroup extend
			// SingleThreadEventExecutor.
			SingleThreadEventExecutor e = (SingleThreadEventExecutor) executor;
			int pendingTasks = e.pendingTasks();
			ServerLogger.warn("Logic Thread:" + executor.toString() + " Pending task:" + pendingTasks);
		}
	}
}
