/*
 * Per-player heartbeat state: beats less than 16000 ms (20000 - 4000) apart count as failures, and
 * five in a row kick the player.
 */
package com.server.validate;

public class PlayerHeart {
	public static final int MAX_FAIL = 5;
	public static final int HEART_INTERVAL = 20000;
	public static final int RANGE = 4000;
	public long lastTime;
	public int failTime;
	
}
