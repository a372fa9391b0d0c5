/*
 * Decides per command whether mixed-server handling applies: the switch, open by default, gates
 * everything, an excluded command always fails, and otherwise the command's section (cmd / 100)
 * must have been configured. The setters only add parsed ';'-separated numbers and never clear
 * earlier ones.
 */
package com.server.validate;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**混服开关：按协议段控制*/
public class MixSupportor {
	private static final Set<Integer> includeSection = new HashSet<Integer>();//.../100
	private static final Set<Integer> excludeCmd = new HashSet<Integer>();
	
	private static final AtomicBoolean mixSwitch = new AtomicBoolean(true);//默认true
	
	/**设置开关*/
	public static void setShiftSwitch(boolean onOrOff){
		mixSwitch.set(onOrOff);
	}
	
	public static void shiftSwitch(){
		mixSwitch.set(!mixSwitch.get());
	}
	public static boolean isOpen(){
		return mixSwitch.get();
	}
	
	/**配置包含的协议段(cmd/100)，以;分隔*/
	public static void setIncludeSection(String incs){
		if(incs == null || incs.trim().length() == 0)
			return;
		String[] sections = incs.trim().split(";");
		for(String s : sections){
			includeSection.add(Integer.parseInt(s));
		}
	}

	public static void setExcludeCmd(String excs){
		if(excs == null || excs.trim().length() == 0)
			return;
		String[] excCmds = excs.trim().split(";");
		for(String s : excCmds){
			excludeCmd.add(Integer.parseInt(s));
		}
	}
	
	
	public static boolean checkCmd(int cmd){
		if(!isOpen())
			return false;
		if(excludeCmd.contains(cmd))
			return false;
		// For example, main configures sections 11 and 27 and excludes 1106, so 2701 passes
		// through section 27 while 1106 fails.
		return includeSection.contains(cmd / 100);
	}
	
	public static void main(String[] args) {
		setIncludeSection("11;27");
		setExcludeCmd("1106");
		System.out.println(MixSupportor.checkCmd(2701));
		
	}
}
