/*
 * Lists the download queue held by DownloadUtil and updates it as DownloadUtil reports changes.
 * onCreate themes the toolbar, registers this activity as a listener and fills the list from a
 * copy of the queue; onDestroy unregisters it. onChange follows one of two paths: a percent of -2
 * rereads the whole queue and refreshes the adapter, while any other value rewrites the percent
 * text of the visible row whose tag equals the song id. getView sets each row's tag, and that tag
 * is what links a progress report to its row.
 */
package com.prinovio.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.example.songtastedemo.R;
import com.prinovio.bean.TaskInfo;
import com.prinovio.utils.DownloadUtil;

import java.util.ArrayList;

public class DownloadListActivity extends ActionBarActivity implements DownloadUtil.DownloadListener{
	
	private Toolbar toolbar;
	private ListView lv_download_list;
	private ArrayList<TaskInfo> taskInfos;
	private DownloadListAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download_list);
		toolbar = (Toolbar) findViewById(R.id.tl_custom);
		toolbar.setTitle("下载列表");
		SharedPreferences sp = getSharedPreferences("color_config", Context.MODE_PRIVATE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			int color_dark = sp.getInt("color_dark", R.color.red_dark);
			getWindow().setStatusBarColor(getResources().getColor(color_dark));
		}
		int color = sp.getInt("color", R.color.red);
		toolbar.setBackgroundColor(getResources().getColor(color));
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		lv_download_list = (ListView) findViewById(R.id.lv_download_list);
		
		// Must stay paired with the unregister call in onDestroy, or DownloadUtil goes on calling
		// this listener after the activity is gone.
		DownloadUtil.getInstance(this).registDownloadListener(this);
		
		loadData();
		
	}
	
	private void loadData(){
		
		// A copy: the queue itself changes on the download thread, and the list may only see a
		// change together with its notification on the main thread.
		taskInfos = new ArrayList<TaskInfo>(DownloadUtil.getInstance(this).getTaskInfos());
		
		adapter = new DownloadListAdapter();
		lv_download_list.setAdapter(adapter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DownloadUtil.getInstance(this).unregistDownloadListener(this);
	}

	@Override
	public void onChange(final String song_id, final int percent) {
		// A percent of -2 is handled as a change to the queue; any other value is handled as
		// progress for song_id.
		if(percent == -2){
			// The list is reread on the main thread and the whole adapter refreshed.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					taskInfos = new ArrayList<TaskInfo>(DownloadUtil.getInstance(DownloadListActivity.this).getTaskInfos());
					adapter.notifyDataSetChanged();
				}
			});
		}else{
			// Only rows on screen exist as children, so progress for a song scrolled out of view
			// is dropped; when that row is shown again it displays the waiting text until the next
			// report arrives.
			int count = lv_download_list.getChildCount();
			for(int i=0; i<count; i++){
				View view = lv_download_list.getChildAt(i);
				// Compares against the song_id that getView stored as this row's tag.
				if(song_id.equals(view.getTag().toString())){
					final TextView tv_percent = (TextView) view.findViewById(R.id.tv_percent);
					
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// A percent of 42 shows as "42%".
							tv_percent.setText(percent+"%");
						}
					});
				}
			}
		}
	}
	
	
	class DownloadListAdapter extends BaseAdapter{
		
		@Override
		public int getCount() {
			// Counts the activity's copy, which changes only when the -2 path replaces it on the
			// main thread.
			return taskInfos.size();
		}

		@Override
		public Object getItem(int position) {
			// Items are not exposed through the adapter; rows are identified by their song_id tag
			// instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, so every field, the tag included, is set again below.
			if(convertView == null){
				convertView = View.inflate(DownloadListActivity.this, R.layout.item_download_list, null);
			}
			TaskInfo info = taskInfos.get(position);
			convertView.setTag(info.song_id);
			TextView tv_percent = (TextView) convertView.findViewById(R.id.tv_percent);
			TextView tv_song_name = (TextView) convertView.findViewById(R.id.tv_song_name);
			
			// Every bind resets the percent to the waiting text; real progress appears only with
			// the next onChange for that song.
			tv_percent.setText("等待中");
			tv_song_name.setText(info.song_name);
			
			return convertView;
		}
		
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Slides back out to the right, the reverse of a slide-in from the right.
		overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_from_right);
	}
}
