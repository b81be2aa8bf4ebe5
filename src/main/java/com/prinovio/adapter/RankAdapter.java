/*
 * Feeds a ListView from a list of strings, one row per string, each shown in the platform's
 * one-line text row. The adapter keeps the caller's list itself rather than a copy, so it sees
 * later changes to that list.
 */
package com.prinovio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 周排行列表：每行一个周代码
 */
public class RankAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<String> mInfos;

	public RankAdapter(Context context, ArrayList<String> infos) {
		mContext = context;
		mInfos = infos;
	}

	@Override
	public int getCount() {
		return mInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return mInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is. The root of simple_list_item_1 is a TextView, which
		// is why the cast below holds.
		if (convertView == null) {
			convertView = View.inflate(mContext, android.R.layout.simple_list_item_1, null);
		}
		((TextView) convertView).setText(mInfos.get(position));
		return convertView;
	}
}
