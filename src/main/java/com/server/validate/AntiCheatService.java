package com.server.validate;

import com.server.SessionManager;
import com.server.util.ServerLogger;
import com.server.util.Util;

import io.netty.channel.Channel;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Singleton that validates client packets per player: serial number order, a keyed checksum and
 * heartbeat timing.
 */
public class AntiCheatService {
	public static final int NUM_ERR = 11;
	public static final int KEY_ERR = 12;
	public static final int HEART_ERR = 13;
	private static AntiCheatService instance = new AntiCheatService();
	private static Map<Integer, AtomicInteger> serialNums = new ConcurrentHashMap<Integer, AtomicInteger>();//expected serial number per player
	private static Map<Integer, Integer> privateKeys = new ConcurrentHashMap<Integer, Integer>();//checksum key per player
	private static Map<Integer, PlayerHeart> hearts = new ConcurrentHashMap<Integer, PlayerHeart>();//heartbeat state per player
	
	private static Set<Integer> safeCmd = new HashSet<Integer>();//cmds skipping key and interval checks
	private static Set<Integer> noSerialNumCmd = new HashSet<Integer>();//cmds skipping serial number check
		
	private static final Map<Integer, Long> intervalTime = new ConcurrentHashMap<Integer, Long>();//last request time per player
	
	private boolean validate = true;
	
	private AntiCheatService(){
		
	}
	
	public static AntiCheatService getInstance(){
		return instance;
	}
	
	/**
	 * Drops all validation state of a player
	 * @param playerId
	 */
	public void clear(int playerId)
	{
		// Drops the state, so a later call to getSerialNum or getPrivateKey creates a new random
		// start value and a new key.
		this.serialNums.remove(playerId);
		this.privateKeys.remove(playerId);
		this.hearts.remove(playerId);
	}
	
	/**
	 * Expected serial number of the player, created with a random start value
	 * @param playerId
	 * @return
	 */
	public AtomicInteger getSerialNum(int playerId){
		AtomicInteger serialNum = serialNums.get(playerId);
		if(serialNum == null){
			// The starting value is random, so the client cannot assume where the sequence begins.
			serialNum = new AtomicInteger(Util.randInt(1, 10));
			serialNums.put(playerId, serialNum);
		}
		return serialNum;
	}
	
	/**
	 * Three-digit checksum key of the player, created at random
	 * @param playerId
	 * @return
	 */
	public int getPrivateKey(int playerId){
		Integer key = privateKeys.get(playerId);
		if(key == null){
			key = Util.randInt(101, 998);
			privateKeys.put(playerId, key);
		}
		return key;
	}
	
	/**
	 * package validate
	 * @param playerId
	 * @param bytes
	 * @param cmd
	 * @param serialNum
	 * @param checkSum
	 * @return
	 */
	public boolean checkPackage(int playerId, byte[] bytes, int cmd, int serialNum, int checkSum, Channel channel){
		// When validation is switched off, every packet is accepted.
		if(!validate)
			return true;
		// Locking on the channel keeps the compare and increment together for packets on the same
		// connection.
		synchronized (channel) {
			if(!this.checkSerialNum(playerId, cmd, serialNum))
				return false;
		} 
		
		// The serial number is checked first, so a packet that fails the checksum has still
		// advanced the expected serial number.
		if(!this.checkKey(playerId, bytes, checkSum, cmd))
			return false;
		
		return true;
	}
	
	/**
	 * Rejects requests arriving within 100ms of the previous one
	 * @param playerId
	 * @param cmd
	 * @return
	 */
	private boolean checkInterval(int playerId, int cmd){
		if(safeCmd.contains(cmd))
			return true;
		
		// The first request from a player only records its time and always passes.
		Long lastTime = intervalTime.get(playerId);
		if(lastTime == null){
			System.out.println("------------- ===" + cmd);
			intervalTime.put(playerId, System.currentTimeMillis());
			return true;
		}
		System.out.println("-------------" + (System.currentTimeMillis() - lastTime.longValue()) + " ===" + cmd);
		// A request passes only if more than 100ms have passed since the last accepted one.
		if(System.currentTimeMillis() - lastTime > 100L){
			intervalTime.put(playerId, System.currentTimeMillis());
			return true;
		}
		ServerLogger.warn("Check time err", playerId, System.currentTimeMillis() - lastTime);
		kickSysCheat(playerId, KEY_ERR);
		return false;
	}
	
	
	/**
	 * The sent serial number must equal the expected one, which then advances by 1
	 */
	private boolean checkSerialNum(int playerId, int cmd, int serialNum){
		if(noSerialNumCmd.contains(cmd))
			return true;
		
		AtomicInteger serialNumHolder = this.getSerialNum(playerId);
		// Only an exact match passes. A resent or skipped number kicks the player.
		if(serialNum == serialNumHolder.get()){
			//add for main thread
			serialNumHolder.incrementAndGet();
			serialNums.put(playerId, serialNumHolder);
			return true;
		}else{
			ServerLogger.warn("Check Serial Num Err:", playerId, serialNumHolder, serialNum, cmd);
			kickSysCheat(playerId, NUM_ERR);
			return false;
		}
	}
	
	/**
	 * checkKey
	 * Checksum is the sum of the unsigned bytes weighted cyclically by the key's three digits
	 */
	private boolean checkKey(int playerId, byte[] bytes, int checkSumVerify, int cmd){
		if(safeCmd.contains(cmd))
			return true;
		
		int key = this.getPrivateKey(playerId);
		int checkSum = 0;
		int[] keyArray = new int[3];
		// Splits the key into its decimal digits, for example 345 gives weights 3, 4, 5.
		keyArray[0] = key / 100;
		keyArray[1] = key % 100 / 10;
		keyArray[2] = key % 10;
		// Example: key 345 and bytes {0x10, 0xFF} give 3*16 + 4*255 = 1068.
		for(int i=0; i < bytes.length; i++){
			checkSum += keyArray[i % 3] * toInt(bytes[i]);
		}
		if(checkSum == checkSumVerify){			
			return true;
		}else{
			ServerLogger.warn("Check key err", playerId, checkSumVerify);
			kickSysCheat(playerId, KEY_ERR);
			return false;
		}
	}
	
	private static int toInt(int n){
		// Maps a signed byte to 0..255, for example -1 becomes 255.
		return n >= 0 ? n : n + 256;
	}

	/**
	 * checkHeart
	 * Heartbeats arriving too early count as failures; too many in a row kick the player
	 */
	public boolean checkHeart(int playerId){
		if(playerId <= 0)
			return true;
		PlayerHeart heart = hearts.get(playerId);
		// The first heartbeat only records its time.
		if(heart == null){
			heart = new PlayerHeart();
			heart.lastTime = System.currentTimeMillis();
			hearts.put(playerId, heart);
			return true;
		}
		
		// A heartbeat counts as early if it comes less than 16000ms (20000 - 4000) after the
		// previous one.
		if(System.currentTimeMillis() - heart.lastTime < PlayerHeart.HEART_INTERVAL - PlayerHeart.RANGE){
			heart.failTime ++;			
			if(heart.failTime >= PlayerHeart.MAX_FAIL){
				//kick
				ServerLogger.warn("heart validate err!", playerId, System.currentTimeMillis() - heart.lastTime);
				kickSysCheat(playerId, HEART_ERR);
				return false;
			}
		}else{//succ
			// An on-time heartbeat resets the run, so only 5 early heartbeats in a row cause a
			// kick.
			heart.failTime = 0;
		}
		// The time is updated even after an early heartbeat, so each gap is measured from the
		// heartbeat just before it.
		heart.lastTime = System.currentTimeMillis();
		hearts.put(playerId, heart);
		return true;
	}
	
	/**Notifies the player of the error code and kicks them*/
	public void kickSysCheat(int playerId, int errCode){
		//cheat disconnect
		IntParam param = new IntParam();
		param.param = errCode;
		// The error code is sent before the kick, while the session still exists.
		SessionManager.getInstance().sendMsg(1007, param, playerId);
		
		SessionManager.getInstance().kick(playerId);
	}
	
	public void setSafeCmd(String cmds){
		// The list is comma separated and adds to the set already held. Any entry that is not a
		// number throws NumberFormatException.
		for(String cmd : cmds.split(",")){
			safeCmd.add(Integer.valueOf(cmd));
		}
	}
	public void setNoSerialNumCmd(String cmds){
		for(String cmd : cmds.split(",")){
			noSerialNumCmd.add(Integer.valueOf(cmd));
		}
	}

	public void setValidate(boolean validate) {
		this.validate = validate;
	}

	public boolean isValidate() {
		return validate;
	}
}
