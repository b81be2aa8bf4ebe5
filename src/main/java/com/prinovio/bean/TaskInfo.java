package com.prinovio.bean;

import java.io.File;

/**
 * 下载任务片段
 */
public class TaskInfo {
	/**
	 * Plain holder with public fields; file stays null until assigned.
	 */
	public String song_name; // 歌名
	public String song_id;   // 歌曲代码
	public File file;        // 存储文件
}
