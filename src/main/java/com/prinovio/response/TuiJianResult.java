/*
 * Public holder of two int fields and a list of SongInfo, with no behaviour.
 */
package com.prinovio.response;

import com.prinovio.bean.SongInfo;

import java.util.List;

public class TuiJianResult {
	
	public int code;
	public int n;
	public List<SongInfo> data;

}
