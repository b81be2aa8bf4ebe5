/*
 * Supplies the server host: a fixed name, or an IP that callers may overwrite at runtime.
 */
package com.example.songtastedemo;

public class Consts {
	public static final String URL = "www.prinovio.com";
	public static String IP = "124.243.246.10";
	public static String getUrl(boolean use_ip) {
		return use_ip ? IP : URL;
	}
}
