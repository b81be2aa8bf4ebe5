package com.prinovio.bean;

/**
 * 会员片段
 */
public class UserInfo {
	/**
	 * uid starts at 0; the string fields stay null until assigned.
	 */
	public int uid;               // 会员代码
	public String name;           // 会员昵称
	public String Duomiid;        // 音乐Id

	public String avatar_small;   // 小头像
	public String avatar_big;     // 大头像
}
