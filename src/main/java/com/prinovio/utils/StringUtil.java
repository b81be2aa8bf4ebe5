/*
 * Turns a past timestamp in milliseconds into a short Chinese label relative to now.
 */
package com.prinovio.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class StringUtil {
	public static String getRefreshTime(long time){
		String last = null;
		long ct = System.currentTimeMillis();
		// Zero means no time recorded and gets the same label as under a minute.
		if(time == 0){
			last = "刚刚";
			return last;
		}
		if(ct-time < 60*1000){
			last = "刚刚";
		}else if(ct-time < 60*60*1000){
			// Whole minutes, rounded down: 150,000 ms ago gives 2.
			last = ((ct-time)/(60*1000))+"分钟之前";
		}else if(ct-time < 24*60*60*1000){
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(time);
			last = sdf.format(calendar.getTime());
		}
		// Null when the time is a day or more ago.
		return last;
	}
}
