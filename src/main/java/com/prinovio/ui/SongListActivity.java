/*
 * Shows one song list inside a drawer layout and drives its playback through a bound MusicService,
 * which it reaches over the MusicConnect binder interface. The "tab" extra picks one of four
 * sources: audio files in the download directory, or paged HTTP requests whose JSON or HTML
 * replies become SongInfo rows. setData gives each page both to the SongListAdapter and to the
 * service, so adapter rows and service entries share indices. Playback is asynchronous:
 * preparePlay asks the service to play and shows a loading dialog, and three broadcasts from the
 * service report buffering, readiness and completion, which start the progress timer or pick the
 * next song. Nothing is loaded until the service connects, because every load path calls mConnect.
 */
package com.prinovio.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.example.songtastedemo.Consts;
import com.example.songtastedemo.R;
import com.google.gson.Gson;
import com.lidroid.xutils.http.ResponseInfo;
import com.prinovio.adapter.SimpleRecyclerCardAdapter;
import com.prinovio.adapter.SongListAdapter;
import com.prinovio.aidl.MusicConnect;
import com.prinovio.aidl.MusicInfo;
import com.prinovio.bean.CategoryInfo;
import com.prinovio.bean.SongInfo;
import com.prinovio.bean.TaskInfo;
import com.prinovio.response.BaseResult;
import com.prinovio.response.CollectionResult;
import com.prinovio.response.TuiJianResult;
import com.prinovio.service.MusicService;
import com.prinovio.utils.DownloadUtil;
import com.prinovio.utils.LoadingDialogUtil;
import com.prinovio.utils.StringUtil;
import com.prinovio.utils.TimeUtils;
import com.prinovio.utils.XHttpUtil;
import com.prinovio.view.XListView;
import com.prinovio.view.XListView.IXListViewListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as its own click and seek bar listener: onClick dispatches on the view id, and the seek bar
 * callbacks hold back timer updates while the user drags.
 */
public class SongListActivity extends ActionBarActivity implements
		OnClickListener, OnSeekBarChangeListener {
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private TextView tv_pre_page, tv_next_page, tv_current_page, tv_title,
			tv_time, tv_total_time, tv_play_name, tv_user_name;
	private EditText et_page;
	private View ll_detail, rl_play, iv_next;
	private ImageView iv_play_icon, iv_collection, iv_play;
	private SeekBar sb_progress;
	private XListView lv_list;
	/**
	 * current_page is the page last requested, and start_page is the page that replaces the list
	 * instead of being appended to it. setData compares the two, so after a jump to page 5 both
	 * are 5, and the next load-more asks for page 6 and appends it.
	 */
	private int current_page = 1, start_page = 1;
	private SimpleRecyclerCardAdapter cAdapter;
	private SongListAdapter mAdapter;
	private ArrayList<CategoryInfo> cInfos;
	/**
	 * current_tab selects the source: 0 uses requestTuiJian, -1 requestCollection, -2 loadLocal,
	 * and any other value requestCategory. play_state decides how calcPlay finds the next song and
	 * stays 1 in the code shown. current_position stays -1 until a song reports prepared, so
	 * collect and detail do nothing before then.
	 */
	private int current_tab, play_state = 1, current_position = -1,
			last_position;
	private String category_title, current_code, uid,song_name;
	private MusicConnect mConnect;
	private Context mContext;
	private MyServiceConnection sConnection;
	private MyBroadCaseReceiver mReceiver;
	private PercentReceiver mPercent;
	private PreparedReceiver mPrepared;
	private Timer mTimer;
	/**
	 * isChanging stops the timer task from touching progress during a drag or between songs.
	 * has_pause tells the play button whether to resume or start over. is_prepared is set by the
	 * prepared broadcast and cleared on completion.
	 */
	private boolean isChanging, has_pause, on_resume, is_prepared;
	private Random random;
	/**
	 * Holds the same songs, in the same order, as the list last sent to the service, so calcPlay
	 * can compare the service index with its size.
	 */
	private ArrayList<MusicInfo> musicList;
	private Dialog loadingDialog;
	private RequestManager mRequestManager;
	private ColorStateList sColor;
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mRequestManager = Glide.with(this);
		setContentView(R.layout.activity_song_list);
		mContext = this;

		sColor = ColorStateList.valueOf(getResources().getColor(R.color.b6));

		tv_title = (TextView) findViewById(R.id.tv_title);

		findViewById(R.id.iv_down_task).setOnClickListener(this);

		findViewById(R.id.iv_back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// The launching intent picks the source; a missing "tab" extra means 0.
		current_tab = getIntent().getIntExtra("tab", 0);
		current_code = getIntent().getStringExtra("code");
		category_title = getIntent().getStringExtra("category_title");
		uid = getIntent().getStringExtra("uid");

		mDrawerLayout = (DrawerLayout) findViewById(R.id.dl_left);

		// 侧滑部分
		et_page = (EditText) findViewById(R.id.et_page);
		findViewById(R.id.btn_goto).setOnClickListener(this);
		ll_detail = findViewById(R.id.ll_detail);
		ll_detail.setOnClickListener(this);
		tv_play_name = (TextView) findViewById(R.id.tv_play_name);
		tv_user_name = (TextView) findViewById(R.id.tv_user_name);
		iv_play_icon = (ImageView) findViewById(R.id.iv_play_icon);
		tv_pre_page = (TextView) findViewById(R.id.tv_pre_page);
		tv_next_page = (TextView) findViewById(R.id.tv_next_page);
		tv_current_page = (TextView) findViewById(R.id.tv_current_page);
		tv_pre_page.setOnClickListener(this);
		tv_next_page.setOnClickListener(this);
		iv_collection = (ImageView) findViewById(R.id.iv_collection);
		iv_next = findViewById(R.id.iv_next);
		rl_play = findViewById(R.id.rl_play);
		iv_play = (ImageView) findViewById(R.id.iv_play);
		sb_progress = (SeekBar) findViewById(R.id.sb_progress);
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_total_time = (TextView) findViewById(R.id.tv_total_time);

		iv_collection.setOnClickListener(this);
		iv_collection.setVisibility(View.INVISIBLE);
		Drawable collectionDrawable = ContextCompat.getDrawable(this,
				R.drawable.st_collection2);
		DrawableCompat.setTintList(collectionDrawable, sColor);
		iv_collection.setImageDrawable(collectionDrawable);

		iv_next.setOnClickListener(this);
		sb_progress.setOnClickListener(this);
		rl_play.setOnClickListener(this);
		sb_progress.setOnSeekBarChangeListener(this);

		// 设置颜色
		SharedPreferences sp = getSharedPreferences("color_config",
				Context.MODE_PRIVATE);
		// The color_config preferences store color resource ids, with red defaults. The status bar
		// color is only set on Lollipop and later, where the window supports it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			int color_dark = sp.getInt("color_dark", R.color.red_dark);
			getWindow().setStatusBarColor(getResources().getColor(color_dark));
		}
		View bg = findViewById(R.id.rl_custom);
		int color = sp.getInt("color", R.color.red);
		bg.setBackgroundColor(getResources().getColor(color));

		// The drawable is looked up by a name built from color_name; with the default "red" the
		// names are seekbar_red and play_bg_red.
		int resId = getResources().getIdentifier(
				"seekbar_" + sp.getString("color_name", "red"), "drawable",
				getPackageName());
		sb_progress.setProgressDrawable(getResources().getDrawable(resId));
		resId = getResources().getIdentifier(
				"play_bg_" + sp.getString("color_name", "red"), "drawable",
				getPackageName());
		rl_play.setBackgroundDrawable(getResources().getDrawable(resId));

		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.string.open, R.string.close) {

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		lv_list = (XListView) findViewById(R.id.lv_list);

		// The dialog stays up until the first load ends. Each load path dismisses it and sets the
		// field to null, so later dismiss checks skip it.
		loadingDialog = LoadingDialogUtil.createLoadingDialog(this);
		loadingDialog.show();

		// 非本地列表
		if (current_tab != -2) {
			// Only the remote sources get pull-to-refresh and load-more; the local list is read
			// once.
			lv_list.setPullRefreshEnable(true);
			lv_list.setPullLoadEnable(true);

			// 下拉刷新
			lv_list.setXListViewListener(new IXListViewListener() {
				@Override
				public void onRefresh() {
					lv_list.setRefreshTime(StringUtil
							.getRefreshTime(System.currentTimeMillis()));
					// Going back to start_page makes setData replace the list instead of appending
					// to it.
					current_page = start_page;
					if (current_tab == 0)
						requestTuiJian();
					else if (current_tab == -1)
						requestCollection();
					else
						requestCategory(current_code, current_tab);
				}

				@Override
				public void onLoadMore() {
					// The next page no longer equals start_page, so setData appends its rows.
					current_page++;
					if (current_tab == 0)
						requestTuiJian();
					else if (current_tab == -1)
						requestCollection();
					else
						requestCategory(current_code, current_tab);
				}
			});

			// A long press offers to queue the song for download, after a confirm dialog.
			lv_list.setOnItemLongClickListener(new OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent,
						View view, final int position, long id) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							SongListActivity.this);
					builder.setMessage("确认加入下载列表并下载吗？");
					builder.setTitle("提示");
					builder.setPositiveButton("确认",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// A song id that DownloadUtil already holds is not queued
									// again, and the dialog just closes. The row position is
									// shifted by one, as in the click listener.
									if (!DownloadUtil.getInstance(
											SongListActivity.this).isContain(
											mAdapter.getSongId(position - 1))) {
										TaskInfo info = new TaskInfo();
										info.song_name = mAdapter
												.getSongName(position - 1);
										info.song_id = mAdapter
												.getSongId(position - 1);
										File dir = new File(
												Environment
														.getExternalStorageDirectory()
														+ "/com.prinovio.stmusic/download");
										if (!dir.exists())
											dir.mkdirs();
										// The file name joins the song id and the name with a
										// dash; loadLocal splits names at the first dash in the
										// same way.
										info.file = new File(dir, info.song_id
												+ "-" + info.song_name + ".mp3");
										// The name comes from the server, so the task is only
										// added when the resolved path stays inside the download
										// directory; otherwise a failure toast shows.
										if (isInsideDir(dir, info.file)) {
											Toast.makeText(SongListActivity.this,
													"已添加进下载任务!",Toast.LENGTH_SHORT)
													.show();
											DownloadUtil.getInstance(
													SongListActivity.this).addTask(
													info);
										} else {
											Toast.makeText(SongListActivity.this,
													"操作失败！", Toast.LENGTH_SHORT)
													.show();
										}
									}
									dialog.dismiss();
								}
							});
					builder.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});

					builder.create().show();
					return true;
				}

			});
		} else {
			lv_list.setPullLoadEnable(false);
			lv_list.setPullRefreshEnable(false);
		}

		// Row positions run one ahead of adapter and service indices: position 1 plays index 0.
		lv_list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				preparePlay(position - 1);
			}
		});

		// 绑定广播接收器
		// 绑定播放完毕广播
		mReceiver = new MyBroadCaseReceiver();
		// Completion picks the next song, percent moves the secondary progress, and prepared sets
		// up the UI for the song that is ready. All three receivers are unregistered in onDestroy.
		IntentFilter completionFilter = new IntentFilter();
		completionFilter.addAction("music.play.completion");
		registerReceiver(mReceiver, completionFilter);

		// 绑定缓冲百分比广播
		mPercent = new PercentReceiver();
		IntentFilter percentFilter = new IntentFilter();
		percentFilter.addAction("music.play.percent");
		registerReceiver(mPercent, percentFilter);

		// 绑定缓冲完毕广播
		mPrepared = new PreparedReceiver();
		IntentFilter preparedFilter = new IntentFilter();
		preparedFilter.addAction("music.prepared");
		registerReceiver(mPrepared, preparedFilter);

		// 绑定服务
		sConnection = new MyServiceConnection();
		// BIND_AUTO_CREATE creates the service if it is not running. The list load starts in
		// onServiceConnected, not here, because it needs mConnect.
		Intent serviceIntent = new Intent(this, MusicService.class);
		bindService(serviceIntent, sConnection, BIND_AUTO_CREATE);
	}

	/**
	 * Resolves both paths with getCanonicalPath, so ".." parts are resolved before the prefix
	 * compare. The trailing separator keeps a sibling such as download2 from matching download.
	 * Example: the song name "a/../../y" gives dir/7-a/../../y.mp3, which resolves into the parent
	 * of dir and returns false. An IOException also returns false.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		on_resume = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Stops the progress timer, then stops playback in the service before unbinding; a screen
		// left before the service connected has nothing to stop.
		isChanging = true;
		if (mTimer != null)
			mTimer.cancel();
		try {
			if (mConnect != null)
				mConnect.stop();
			Log.i("TRK", "服务关闭成功");
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		unbindService(sConnection);

		unregisterReceiver(mReceiver);
		unregisterReceiver(mPrepared);
		unregisterReceiver(mPercent);
	}

	/**
	 * Maps the buffered percent onto the seek bar scale and divides first. A max of 200000 at 40
	 * percent gives 2000 * 40 = 80000.
	 */
	class PercentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int percent = intent.getIntExtra("percent", 0);
			sb_progress.setSecondaryProgress(sb_progress.getMax() / 100
					* percent);
		}
	}

	/**
	 * Fires when the service has a song ready. It clears the loading dialog, starts the progress
	 * display through play, marks the row as playing with its bitrate and shows the cover. When
	 * the adapter has no cover for the row, it fetches one.
	 */
	class PreparedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String sName = intent.getStringExtra("sName");
			if (sName != null)
				tv_user_name.setText(sName);
			is_prepared = true;
			if (loadingDialog != null) {
				loadingDialog.dismiss();
				loadingDialog = null;
			}
			int position = intent.getIntExtra("position", 0);
			String bitrate = intent.getStringExtra("bitrate");
			play(position);
			// Set after play, so collect and detail now act on this song.
			current_position = position;
			mAdapter.updateState(position, 1, bitrate);
			String icon = mAdapter.getIcon(position);
			if (icon != null)
				mRequestManager.load(icon).centerCrop().into(iv_play_icon);
			else
				requestIcon(mAdapter.getSongId(position), position);
			tv_play_name.setText(mAdapter.getSongName(position));
		}
	}

	/**
	 * Fetches the song's page and takes the cover path from the HTML by splitting on the image
	 * base address. Example: if the text after the split is /abc.jpg" class=..., then " class" is
	 * at 9 and substring(0, 8) keeps /abc.jpg without the quote. The path is cached in the
	 * adapter, so the next prepare of that row loads it directly. On failure a default image is
	 * shown.
	 */
	private void requestIcon(String song_id, final int position) {
		// open_ip_access picks the host from Consts.getUrl and defaults to true. Each request here
		// reads it again.
		boolean open_ip_access = getSharedPreferences("access_config",
				Context.MODE_PRIVATE).getBoolean("open_ip_access", true);
		XHttpUtil.getInstance().getRequest(
				"http://" + Consts.getUrl(open_ip_access) + "/song/" + song_id,
				new XHttpUtil.HttpCallBack() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo,
							int resultCode) {
						String[] arr = responseInfo.result
								.split("http://image.prinovio.com/images/usericon");
						if (arr.length > 1) {
							int index = arr[1].indexOf(" class");
							String data = arr[1]
									.substring(0, index - 1);
							mAdapter.setIcon(position, data);
							mRequestManager
									.load("http://image.prinovio.com/images/usericon"
											+ data).centerCrop()
									.into(iv_play_icon);
						}
					}

					@Override
					public void onFail(String errorInfo, int resultCode) {
						iv_play_icon.setImageDrawable(getResources()
								.getDrawable(R.drawable.music2));
					}
				}, 0);
	}

	/**
	 * The connection starts the screen: it sets the title and runs the load for current_tab.
	 */
	class MyServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mConnect = MusicConnect.Stub.asInterface(service);
			if (current_tab == 0) {
				tv_title.setText("推荐音乐");
				requestTuiJian();
			} else if (current_tab == -2) {
				tv_title.setText("本地列表");
				loadLocal();
			} else if (current_tab == -1) {
				tv_title.setText("我的收藏");
				requestCollection();
			} else {
				tv_title.setText(category_title);
				requestCategory(current_code, current_tab);
			}
			Log.i("TRK", "服务启动成功");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			sConnection = null;
		}
	}
	/**
	 * Toggles the current song in the user's collection on the server. It needs a logged-in uid
	 * from the user_info preferences, a prepared song and a non-empty song id. Each missing piece
	 * ends with a toast, or silently when no song is prepared.
	 */
	private void collection() {
		String u = getSharedPreferences("user_info", Context.MODE_PRIVATE)
				.getString("uid", null);
		if (u == null || "".equals(u)) {
			Toast.makeText(mContext, "请登录后再操作！", Toast.LENGTH_SHORT).show();
			return;
		}
		if (current_position == -1)
			return;
		String id = mAdapter.getSongId(current_position);
		if (id == null || "".equals(id)) {
			Toast.makeText(mContext, "操作失败！", Toast.LENGTH_SHORT).show();
			return;
		}
		boolean open_ip_access = getSharedPreferences("access_config",
				Context.MODE_PRIVATE).getBoolean("open_ip_access", true);
		XHttpUtil.getInstance().getRequest(
				"http://"
						+ Consts.getUrl(open_ip_access)
						+ "/api/android/collection.php?uid=" + u + "&songid="
						+ id, new XHttpUtil.HttpCallBack() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo,
							int resultCode) {
						String data = responseInfo.result;
						if (data != null) {
							Gson gson = new Gson();
							BaseResult result = gson.fromJson(data,
									BaseResult.class);
							// A code of 1 is reported as added; any other code, or a null result,
							// is reported as removed.
							if (result != null && result.code == 1)
								Toast.makeText(mContext, "已加入收藏！",
										Toast.LENGTH_SHORT).show();
							else
								Toast.makeText(mContext, "已取消收藏！",
										Toast.LENGTH_SHORT).show();

						}
						Log.i("TRK", "data is " + data);
					}

					@Override
					public void onFail(String errorInfo, int resultCode) {
						Toast.makeText(mContext, "操作失败！", Toast.LENGTH_SHORT)
								.show();
					}
				}, 0);
	}
	
	
	public void playPre() {
		calcPlay(false);
	}

	public void playNext() {
		calcPlay(true);
	}

	/**
	 * Finds and starts the next or previous song, as set by play_state. States 0 and 2 only step
	 * while inside the list, 1 wraps at the ends, and 3 plays a random index, which may repeat the
	 * current one. Example in state 1 with 5 songs: next from index 4 calls preparePlay(0), and
	 * next from index 2 calls the service's playNext. In states 0 and 2, next from the last index
	 * does nothing.
	 */
	public void calcPlay(boolean isToNext) {
		if (musicList == null || musicList.size() < 1) {
			Toast.makeText(mContext, "没有可播放的内容！", Toast.LENGTH_SHORT).show();
			return;
		}
		switch (play_state) {
		case 0:
		case 2:
			break;
		case 1:
			// 列表循环：到达两端时回绕
			try {
				if (isToNext) {
					// preparePlay shows its own dialog, so the wrap returns before reaching the
					// shared step below.
					if (mConnect.getIndex() == musicList.size() - 1) {
						preparePlay(0);
						return;
					}
				} else if (mConnect.getIndex() == 0) {
					preparePlay(musicList.size() - 1);
					return;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			break;
		case 3:
			if (random == null)
				random = new Random();
			preparePlay(random.nextInt(musicList.size()));
			return;
		default:
			return;
		}
		if (isToNext) {
			try {
				int index = mConnect.getIndex();
				if (index < musicList.size() - 1) {
					// The dialog only shows when a move happens; the prepared or completion
					// broadcast dismisses it.
					loadingDialog = LoadingDialogUtil
							.createLoadingDialog(mContext);
					loadingDialog.show();
					mConnect.playNext();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			try {
				int index = mConnect.getIndex();
				if (index > 0) {
					loadingDialog = LoadingDialogUtil
							.createLoadingDialog(mContext);
					loadingDialog.show();
					mConnect.playPre();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Asks the service to play an index and shows the loading dialog. The controls only change
	 * when the prepared broadcast arrives.
	 */
	public void preparePlay(int position) {
		try {
			loadingDialog = LoadingDialogUtil.createLoadingDialog(mContext);
			loadingDialog.show();
			mConnect.play(position);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets up the controls for a song the service has ready. It shows the collect button, switches
	 * to the pause icon, scales the seek bar to the service's duration and restarts the progress
	 * timer. For the local list the secondary progress is filled to the end.
	 */
	public void play(int position) {
		if (iv_collection.getVisibility() == View.INVISIBLE)
			iv_collection.setVisibility(View.VISIBLE);

		iv_play.setImageResource(R.drawable.btn_playback_pause);

		int duration = 0;
		try {
			duration = mConnect.getDuration();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		Log.i("TRK", "duration is " + duration);

		sb_progress.setMax(duration);
		if (current_tab == -2)
			sb_progress.setSecondaryProgress(duration);

		tv_total_time.setText(TimeUtils.formatTime(duration));

		// Completion sets isChanging, so it must be cleared here before the new timer can report
		// progress.
		isChanging = false;
		// The task ticks once a second on the Timer thread. The time text is posted through
		// mHandler, because views may only be touched on the main thread. The last song's timer
		// is cancelled first, so one timer runs at a time.
		if (mTimer != null)
			mTimer.cancel();
		mTimer = new Timer();
		TimerTask mTimerTask = new TimerTask() {
			public void run() {
				if (!isChanging) {
					try {
						// Progress is only read while the song is prepared and the service reports
						// state 1. The seek bar is set from the timer thread, and the text is set
						// through the handler.
						if (is_prepared
								&& mConnect.getPlayState() == 1) {
							int curPosition = mConnect.getCurPosition();
							sb_progress.setProgress(curPosition);
							Message msg = mHandler.obtainMessage();
							msg.what = 1;
							msg.obj = curPosition;
							mHandler.sendMessage(msg);
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		};
		mTimer.schedule(mTimerTask, 0, 1000);
	}

	/**
	 * Runs on the thread that created it, the main thread here, and formats the position sent by
	 * the timer into tv_time.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				int curPosition = (Integer) msg.obj;
				tv_time.setText(TimeUtils.formatTime(curPosition));
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

	}

	/**
	 * While the thumb is held the timer stops moving it, so it does not jump back under the
	 * finger. On release the service seeks to the chosen position.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		isChanging = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		isChanging = false;
		try {
			mConnect.seekTo(seekBar.getProgress());
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads one page of the collection for uid and copies each entry's song name, singer and id
	 * into SongInfo rows. An empty page leaves the list unchanged, and both success and failure
	 * clear the loading dialog.
	 */
	private void requestCollection() {
		boolean open_ip_access = getSharedPreferences("access_config",
				Context.MODE_PRIVATE).getBoolean("open_ip_access", true);
		XHttpUtil.getInstance().getRequest(
				"http://"
						+ Consts.getUrl(open_ip_access)
						+ "/api/android/collection_song.php?p=" + current_page
						+ "&uid=" + uid, new XHttpUtil.HttpCallBack() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo,
							int resultCode) {
						Gson gson = new Gson();
						CollectionResult result = gson.fromJson(
								responseInfo.result, CollectionResult.class);

						if (result != null && result.data != null) {
							ArrayList<SongInfo> songInfos = new ArrayList<SongInfo>();
							SongInfo songInfo;
							for (int i = 0; i < result.data.size(); i++) {
								songInfo = new SongInfo();
								songInfo.Name = result.data.get(i).songname;
								songInfo.UpUName = result.data.get(i).singername;
								songInfo.ID = result.data.get(i).songid;
								songInfos.add(songInfo);
							}
							if (songInfos.size() > 0)
								setData(songInfos);
						}

						if (loadingDialog != null) {
							loadingDialog.dismiss();
							loadingDialog = null;
						}
					}

					@Override
					public void onFail(String errorInfo, int resultCode) {
						if (loadingDialog != null) {
							loadingDialog.dismiss();
							loadingDialog = null;
						}
					}
				}, 0);
	}

	/**
	 * Loads page current_page with 28 songs per page. The reply's data items are already SongInfo
	 * rows.
	 */
	private void requestTuiJian() {
		boolean open_ip_access = getSharedPreferences("access_config",
				Context.MODE_PRIVATE).getBoolean("open_ip_access", true);
		XHttpUtil.getInstance().getRequest(
				"http://" + Consts.getUrl(open_ip_access)
						+ "/api/android/rec_list.php?p=" + current_page
						+ "&n=28", new XHttpUtil.HttpCallBack() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo,
							int resultCode) {
						// A reply that arrives when the source is no longer 0 is dropped.
						if (current_tab == 0) {
							Gson gson = new Gson();
							TuiJianResult result = gson.fromJson(
									responseInfo.result, TuiJianResult.class);
							if (result != null && result.data != null) {
								ArrayList<SongInfo> songInfos = new ArrayList<SongInfo>();
								songInfos.addAll(result.data);
								if (songInfos.size() > 0)
									setData(songInfos);
							}
							if (loadingDialog != null) {
								loadingDialog.dismiss();
								loadingDialog = null;
							}
						}
					}

					@Override
					public void onFail(String errorInfo, int resultCode) {
						if (loadingDialog != null) {
							loadingDialog.dismiss();
							loadingDialog = null;
						}
					}
				}, 0);

	}

	/**
	 * Scrapes a category page. The table body between </colgroup> and the next </table> is
	 * searched three times: for ids in value attributes, names in link text and a count in div
	 * text, which gets a fixed label prefix. Matches are paired by order, so row i gets the i-th
	 * of each; the id matches set the row count.
	 */
	private void requestCategory(String code, final int position) {
		boolean open_ip_access = getSharedPreferences("access_config",
				Context.MODE_PRIVATE).getBoolean("open_ip_access", true);
		XHttpUtil.getInstance().getRequest(
				"http://" + Consts.getUrl(open_ip_access) + "/music/catsong/cat"
						+ current_code + "/" + current_page,
				new XHttpUtil.HttpCallBack() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo,
							int resultCode) {
						// position holds the tab the request was made for, so a reply meant for
						// another tab is ignored.
						if (current_tab == position) {
							String result = responseInfo.result.split(
									"</colgroup>")[1].split("</table>")[0]
									.trim();

							ArrayList<SongInfo> songInfos = new ArrayList<SongInfo>();
							String regex = "value=\"(.*)\">";
							Pattern pattern = Pattern.compile(regex);
							Matcher matcher = pattern.matcher(result);
							while (matcher.find()) {
								SongInfo songInfo = new SongInfo();
								songInfo.ID = matcher.group(1).trim();
								songInfos.add(songInfo);
							}

							regex = "/\">(.*)</a>";
							pattern = Pattern.compile(regex);
							matcher = pattern.matcher(result);
							int i = 0;
							while (matcher.find()) {
								songInfos.get(i).Name = matcher.group(1).trim();
								i++;
							}
							regex = "px\">(.*)</div>";
							pattern = Pattern.compile(regex);
							matcher = pattern.matcher(result);
							i = 0;
							while (matcher.find()) {
								songInfos.get(i).UpUName = "热度"
										+ matcher.group(1).trim();
								i++;
							}

							if (songInfos.size() > 0)
								setData(songInfos);

							if (loadingDialog != null) {
								loadingDialog.dismiss();
								loadingDialog = null;
							}
						}
					}

					@Override
					public void onFail(String errorInfo, int resultCode) {
						if (loadingDialog != null) {
							loadingDialog.dismiss();
							loadingDialog = null;
						}
					}
				}, 0);
	}

	/**
	 * Turns a page into MusicInfo entries that hold only song ids and sends them to the service.
	 * On the start page the list, adapter and service list are replaced, and the service index
	 * moves to the last entry. On later pages all three are extended, so their indices stay
	 * aligned.
	 */
	private void setData(ArrayList<SongInfo> songInfos) {
		ArrayList<MusicInfo> mList = new ArrayList<MusicInfo>();
		for (int j = 0; j < songInfos.size(); j++) {
			MusicInfo musicInfo = new MusicInfo();
			musicInfo.song_id = songInfos.get(j).ID;
			mList.add(musicInfo);
		}
		if (current_page == start_page) {
			musicList = new ArrayList<MusicInfo>();
			musicList.addAll(mList);
			mAdapter = new SongListAdapter(mContext, lv_list, songInfos,
					mRequestManager);
			lv_list.setAdapter(mAdapter);
			try {
				mConnect.refreshMusicList(musicList);
				mConnect.setIndex(musicList.size() - 1);
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			lv_list.stopRefresh();
			// A collection page with fewer than 20 songs is taken as the last one: 13 rows turn
			// load-more off, and 20 rows leave it on.
			if (current_tab == -1) {
				if (songInfos.size() < 20) {
					lv_list.setPullLoadEnable(false);
				} else {
					lv_list.setPullLoadEnable(true);
				}
			}
		} else {
			musicList.addAll(mList);
			mAdapter.addMore(songInfos);
			try {
				mConnect.addMoreMusicList(mList);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			lv_list.stopLoadMore();
			if (current_tab == -1) {
				if (songInfos.size() < 20) {
					lv_list.setPullLoadEnable(false);
				} else {
					lv_list.setPullLoadEnable(true);
				}
			}
		}
	}

	/**
	 * Builds the list from audio files in the download directory. The text before the first dash
	 * becomes the id, so 42-Song.mp3 gives id 42 and name Song.mp3, and a name without a dash has
	 * no id. Each MusicInfo carries the file path. If the directory is missing, the adapter is
	 * empty and nothing is sent to the service.
	 */
	private void loadLocal() {
		File dir = new File(Environment.getExternalStorageDirectory()
				+ "/com.prinovio.stmusic/download");
		ArrayList<SongInfo> songInfos = new ArrayList<SongInfo>();
		if (dir.exists()) {
			File[] files = dir.listFiles();
			for (int i = 0; i < files.length; i++) {
				String fileName = files[i].getName();
				if (fileName.endsWith(".mp3") || fileName.endsWith(".wav")
						|| fileName.endsWith(".flac")
						|| fileName.endsWith(".ape")) {
					SongInfo songInfo = new SongInfo();
					int index = fileName.indexOf("-");
					if (index != -1) {
						songInfo.ID = fileName.substring(0, index);
						songInfo.Name = fileName.substring(index + 1);
					} else {
						songInfo.Name = fileName;
					}
					songInfo.mp3URL = files[i].getAbsolutePath();
					songInfos.add(songInfo);
				}
			}

			musicList = new ArrayList<MusicInfo>();
			for (int i = 0; i < songInfos.size(); i++) {
				MusicInfo musicInfo = new MusicInfo(songInfos.get(i).mp3URL,
						songInfos.get(i).ID);
				musicList.add(musicInfo);
			}

			try {
				mConnect.refreshMusicList(musicList);
				mConnect.setIndex(musicList.size() - 1);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		mAdapter = new SongListAdapter(mContext, lv_list, songInfos,
				mRequestManager);
		lv_list.setAdapter(mAdapter);
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_from_left,
				R.anim.slide_out_from_right);
	}

	/**
	 * Fires when a song ends or fails. It resets both time labels and sets isChanging so the old
	 * timer stops updating. It then replays the same index when play_state is 2, and otherwise
	 * asks calcPlay for the next song.
	 */
	class MyBroadCaseReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int position = intent.getIntExtra("position", 0);

			boolean isError = intent.getBooleanExtra("error", false);
			if (isError)
				Toast.makeText(mContext, "资源不支持或已失效！", Toast.LENGTH_SHORT)
						.show();
			is_prepared = false;

			if (loadingDialog != null) {
				loadingDialog.dismiss();
				loadingDialog = null;
			}

			tv_time.setText("0:00");
			tv_total_time.setText("0:00");
			isChanging = true;

			if (play_state == 2) {
				try {
					preparePlay(mConnect.getIndex());

				} catch (RemoteException e) {
					e.printStackTrace();
				}
			} else {
				calcPlay(true);
			}
		}
	}

	/**
	 * Handles every click registered in onCreate, by view id.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_down_task:
			startActivity(new Intent(this, DownloadListActivity.class));
			overridePendingTransition(R.anim.slide_in_from_right,
					R.anim.slide_out_from_left);
			break;
		case R.id.ll_detail:
			if (current_position != -1) {
				startActivity(new Intent(this, SongDetailActivity.class)
						.putExtra("song_name",
								mAdapter.getSongName(current_position))
						.putExtra("song_id",
								mAdapter.getSongId(current_position)));
				overridePendingTransition(R.anim.slide_in_from_right,
						R.anim.slide_out_from_left);
			}
			break;
		case R.id.tv_pre_page:
			// Page 1 is the lowest page.
			if (current_page == 1) {
				Toast.makeText(this, "当前已是第1页!", Toast.LENGTH_SHORT).show();
				return;
			}
			current_page--;
			// The earlier page replaces the list, also after a jump.
			start_page = current_page;
			tv_current_page.setText("" + current_page);
			if (current_tab == 0)
				requestTuiJian();
			else if (current_tab == -1)
				requestCollection();
			else
				requestCategory(current_code, current_tab);
			break;
		case R.id.tv_next_page:
			// Next page keeps start_page, so the new page is appended rather than shown alone.
			current_page++;
			tv_current_page.setText("" + current_page);
			if (current_tab == 0)
				requestTuiJian();
			else if (current_tab == -1)
				requestCollection();
			else
				requestCategory(current_code, current_tab);
			break;
		case R.id.iv_collection:
			collection();
			break;
		// The play button has three cases: a playing song pauses, a paused song resumes, and when
		// nothing has started it plays the first entry.
		case R.id.rl_play:
			try {
				if (mConnect.getPlayState() == 1) {
					mConnect.pause();
					has_pause = true;
					mAdapter.setPauseState();
					iv_play.setImageResource(R.drawable.btn_playback_play);
				} else {
					if (has_pause) {
						mConnect.rePlay();
						has_pause = false;
						mAdapter.setRePlayState();
						iv_play.setImageResource(R.drawable.btn_playback_pause);
					} else {
						if (musicList == null || musicList.size() < 1) {
							Toast.makeText(mContext, "没有可播放的内容！",
									Toast.LENGTH_SHORT).show();
							return;
						}
						preparePlay(0);
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			break;
		case R.id.iv_next:
			playNext();
			break;
		case R.id.btn_goto:
			String s = et_page.getText().toString();
			// The local list has no pages.
			if (current_tab == -2) {
				Toast.makeText(this, "本地列表不支持跳页！", Toast.LENGTH_SHORT)
						.show();
				return;
			}
			// Only a non-empty entry other than 0 is accepted. Both page fields are set to it, so
			// setData replaces the list with that page.
			if (s != null && !"".equals(s)) {
				int p = Integer.valueOf(s);
				if (p == 0) {
					Toast.makeText(this, "请输入正确的页码！", Toast.LENGTH_SHORT)
							.show();
					return;
				}

				start_page = p;
				current_page = p;

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et_page.getWindowToken(), 0);

				mDrawerLayout.closeDrawers();

				// The dialog is created again here because earlier loads set the field to null.
				loadingDialog = LoadingDialogUtil.createLoadingDialog(mContext);
				loadingDialog.show();

				if (current_tab == 0)
					requestTuiJian();
				else if (current_tab == -1) {
					requestCollection();
				} else
					requestCategory(current_code, current_tab);
			} else {
				Toast.makeText(this, "请输入正确的页码！", Toast.LENGTH_SHORT).show();
				return;
			}
			break;
		default:
			break;
		}
	}

}
