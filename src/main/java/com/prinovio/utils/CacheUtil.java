/*
 * Holds page text per song id in one static map shared by all callers; a repeated put replaces the
 * entry, and a missing id gives null.
 */
package com.prinovio.utils;

import java.util.HashMap;

public class CacheUtil {
	private static HashMap<String, String> caches = new HashMap<String, String>();
	
	public static void putCache(String song_id,String song_page){
		caches.put(song_id, song_page);
	}
	
	public static String getCache(String song_id){
		if(caches.containsKey(song_id)){
			return caches.get(song_id);
		}
		return null;
	}
	
	public static void clearCache(){
		caches.clear();
	}
}
