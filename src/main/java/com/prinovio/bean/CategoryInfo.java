package com.prinovio.bean;

/**
 * 类别片段
 */
public class CategoryInfo {
	/**
	 * Plain holder with public fields; both stay null until assigned.
	 */
	public String code;    // 类别代码
	public String name;    // 类别名称
}
