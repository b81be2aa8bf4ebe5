package com.prinovio.bean;

/**
 * 收藏歌曲片段
 */
public class CollectionInfo {
	/**
	 * Plain holder with public fields; all stay null until assigned.
	 */
	public String singername; // 歌手姓名
	public String songid;     // 歌曲代码
	public String songname;   // 歌名
}
