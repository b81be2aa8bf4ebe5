package com.prinovio.bean;

/**
 * 评论片段
 */
public class CommentInfo {
	/**
	 * Plain holder with public fields; all stay null until assigned.
	 */
	public String name;    // 会员昵称
	public String date;    // 评论时间
	public String content; // 评论内容
	public String icon;    // 会员头像
}
