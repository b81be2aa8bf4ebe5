/*
 * Plain holder of an int code and a message string, with no behaviour.
 */
package com.prinovio.response;

public class BaseResult {
	
	public int code; 
	public String msg;
}
