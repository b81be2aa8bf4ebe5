/*
 * Formats milliseconds as minutes:seconds.
 */
package com.prinovio.utils;

public class TimeUtils {
	
	public static String formatTime(int time){
		int minutes = time/(60*1000);
		String sec = time%(60*1000)+"";
		// Seconds come from the leading digits of the leftover milliseconds: 65,000 gives 5000, so
		// "05" and "1:05".
		if(sec.length() < 4){
			sec = "00";
		}else if(sec.length() == 4){
			sec = "0"+sec.trim().substring(0, 1);
		}else{
			sec = sec.trim().substring(0, 2);
		}
		return minutes+":"+sec;
	}
}
