/*
 * Carries one decoded command, its sender's player id and its protocol object, which may be null.
 */
package com.server.codec;

/**
 * 参数类
 * 
 */
public class ParamObject {
	public int cmd;
	public Object param;
	public int playerId;
	
	public ParamObject(int cmd, int playerId, Object param) {
		this.cmd = cmd;
		this.playerId = playerId;
		this.param = param;
	}
}
