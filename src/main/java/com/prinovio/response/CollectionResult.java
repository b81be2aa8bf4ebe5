/*
 * Public holder of a CollectionInfo list, a nested UserInfoResult, two string fields and four int
 * fields, with no behaviour.
 */
package com.prinovio.response;

import com.prinovio.bean.CollectionInfo;

import java.util.List;

public class CollectionResult {

	public int code;
	public String collection_total;
	public String support_total;
	public UserInfoResult userinfo;
	public List<CollectionInfo> data;
	public int num;
	public int nextpage;
	public int page;
}
