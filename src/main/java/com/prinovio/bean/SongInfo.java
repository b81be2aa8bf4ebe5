package com.prinovio.bean;

/**
 * 歌曲片段
 */
public class SongInfo {
	/**
	 * Strings stay null until set; state starts at 0, unavailable at false.
	 */
	public String ID;         // 音乐代码
	public String Name;       // 歌名
	public String bitrate;    // 品质
	public String UpUIcon;    // 头像
	public String UpUName;    // 用户名
	public String mp3URL;     // 歌曲
	public int state;

	public boolean unavailable;
}
