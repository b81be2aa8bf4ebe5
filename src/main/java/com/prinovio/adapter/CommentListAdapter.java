/*
 * Shows a list of comments, each row with a name, date, text and an avatar loaded through Glide.
 * The list passed in is stored, not copied, so getCount reads its live size. Rows are recycled
 * through a ViewHolder kept in the view tag.
 */
package com.prinovio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.example.songtastedemo.R;
import com.prinovio.bean.CommentInfo;

import java.util.ArrayList;

public class CommentListAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<CommentInfo> mInfos;
	private RequestManager mRequestManager;
	
	public CommentListAdapter(Context context,RequestManager requestManager, ArrayList<CommentInfo> infos) {
		mContext=context;
		mRequestManager=requestManager;
		mInfos=infos;
	}
	
	
	@Override
	public int getCount() {
		return mInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// New rows are inflated and their views looked up once via assignViews; recycled rows
		// reuse the holder from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.item_comment_list, null);
			assignViews(holder, convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		CommentInfo cInfo=mInfos.get(position);
		holder.mTvName.setText(cInfo.name);
		holder.mTvDate.setText(cInfo.date);
		holder.mTvContent.setText(cInfo.content);
		// The avatar URL is a fixed image path with cInfo.icon appended. Loading through Glide
		// into a recycled ImageView replaces that view's earlier request, and centerCrop fills the
		// view.
		mRequestManager.load("http://image.prinovio.com/images/usericon/s/"+cInfo.icon).centerCrop().into(holder.mIvIcon);
		return convertView;
	}
	
	private void assignViews(ViewHolder holder,View view) {
		holder.mIvIcon=(ImageView) view.findViewById(R.id.iv_icon);
		holder.mTvName=(TextView) view.findViewById(R.id.tv_name);
		holder.mTvDate=(TextView) view.findViewById(R.id.tv_date);
		holder.mTvContent=(TextView) view.findViewById(R.id.tv_content);
	}
	
	class ViewHolder{
		public ImageView mIvIcon;
		public TextView mTvName;
		public TextView mTvDate;
		public TextView mTvContent;
	}
}
