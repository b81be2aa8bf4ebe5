/*
 * Stand-in for xUtils 2's com.lidroid.xutils.http.ResponseInfo, which no registry serves: only the
 * members this app calls (result and getHeaders), filled by com.prinovio.utils.XHttpUtil.
 */
package com.lidroid.xutils.http;

import org.apache.http.Header;

import java.util.ArrayList;
import java.util.List;

public final class ResponseInfo<T> {

	public final T result;
	private final Header[] headers;

	public ResponseInfo(T result, Header[] headers) {
		this.result = result;
		this.headers = headers;
	}

	/**
	 * The response's headers of that name, matched without regard to case; empty when none.
	 */
	public Header[] getHeaders(String name) {
		List<Header> found = new ArrayList<Header>();
		for (Header header : headers) {
			if (header.getName().equalsIgnoreCase(name)) {
				found.add(header);
			}
		}
		return found.toArray(new Header[found.size()]);
	}
}
