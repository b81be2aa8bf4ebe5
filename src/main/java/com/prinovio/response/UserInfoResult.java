/*
 * Pairs an int code with one UserInfo as public fields; CollectionResult nests it as userinfo.
 */
package com.prinovio.response;

import com.prinovio.bean.UserInfo;

public class UserInfoResult {

	public int code;
	public UserInfo data;
}
