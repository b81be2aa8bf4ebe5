/*
 * Searches for songs by keyword, scrapes the returned HTML into a song list, and plays that list
 * through a bound music service. A search encodes the text and fetches the result page. setData
 * then fills the list adapter and hands the song ids to the service over MusicConnect. Row taps
 * and the play bar call the service, which answers with broadcasts. A prepared broadcast starts
 * the progress timer and updates the play bar, a completion broadcast picks the next song by
 * play_state, and a percent broadcast shows buffering. mConnect is set only once the service has
 * connected, so every playback call depends on that connection having arrived first.
 */
package com.prinovio.ui;

import android.app.Activity;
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
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.example.songtastedemo.Consts;
import com.example.songtastedemo.R;
import com.google.gson.Gson;
import com.lidroid.xutils.http.ResponseInfo;
import com.prinovio.adapter.SongListAdapter;
import com.prinovio.aidl.MusicConnect;
import com.prinovio.aidl.MusicInfo;
import com.prinovio.bean.SongInfo;
import com.prinovio.bean.TaskInfo;
import com.prinovio.response.BaseResult;
import com.prinovio.service.MusicService;
import com.prinovio.utils.DownloadUtil;
import com.prinovio.utils.LoadingDialogUtil;
import com.prinovio.utils.TimeUtils;
import com.prinovio.utils.XHttpUtil;
import com.prinovio.view.XListView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	private EditText mEtSearch;
	private TextView mTvSearch;
	private Dialog loadingDialog;
	private XListView lv_list;
	private SongListAdapter mAdapter;
	private MusicConnect mConnect;
	/**
	 * True while the user drags the seek bar, after a song completes, and during teardown. The
	 * polling task skips its service calls while it is set, and play() clears it for the next
	 * song.
	 */
	private boolean isChanging;
	private Timer mTimer;
	private ImageView iv_play_icon;
	private SeekBar sb_progress;
	private TextView tv_play_name;
	private TextView tv_time, tv_total_time;
	/**
	 * Kept so onDestroy can unbind with the same object; onServiceDisconnected sets it to null.
	 */
	private MyServiceConnection sConnection;
	private View iv_next;
	private ImageView iv_collection;
	/**
	 * The three receivers are registered in onCreate and unregistered in onDestroy.
	 */
	private MyBroadCaseReceiver mReceiver;
	private PercentReceiver mPercent;
	private PreparedReceiver mPrepared;

	private int play_state = 1; // 1-loop 2-single 3-random
	private Context mContext;
	/**
	 * Kept parallel to the adapter rows: setData builds one MusicInfo per scraped song id in the
	 * same order, so one index works for this list, the service queue and the adapter.
	 */
	private ArrayList<MusicInfo> musicList;
	private Random random;
	private View rl_play;
	private TextView tv_user_name;
	private RequestManager mRequestManager;
	private ImageView iv_play;

	private void assignViews() {
		mEtSearch = (EditText) findViewById(R.id.et_search);
		mTvSearch = (TextView) findViewById(R.id.tv_search);
		mTvSearch.setOnClickListener(this);
	}

	/**
	 * Tint applied to the collection icon.
	 */
	private ColorStateList sColor;
	private String uid;
	/**
	 * Set when the play bar pauses, so the next tap resumes with rePlay instead of starting again
	 * from the first song.
	 */
	private boolean has_pause;
	private View ll_detail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mRequestManager = Glide.with(this);
		setContentView(R.layout.activity_search);
		mContext = this;
		assignViews();
		sColor = ColorStateList.valueOf(getResources().getColor(R.color.b6));
		uid = getIntent().getStringExtra("uid");
		ll_detail = findViewById(R.id.ll_detail);
		ll_detail.setOnClickListener(this);

		findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		tv_play_name = (TextView) findViewById(R.id.tv_play_name);
		tv_user_name = (TextView) findViewById(R.id.tv_user_name);
		iv_play_icon = (ImageView) findViewById(R.id.iv_play_icon);
		iv_collection = (ImageView) findViewById(R.id.iv_collection);
		iv_next = findViewById(R.id.iv_next);
		rl_play = findViewById(R.id.rl_play);
		iv_play = (ImageView) findViewById(R.id.iv_play);
		sb_progress = (SeekBar) findViewById(R.id.sb_progress);
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_total_time = (TextView) findViewById(R.id.tv_total_time);
		iv_collection.setOnClickListener(this);
		iv_collection.setVisibility(View.INVISIBLE);
		Drawable collectionDrawable = ContextCompat.getDrawable(this, R.drawable.st_collection2);
		DrawableCompat.setTintList(collectionDrawable, sColor);
		iv_collection.setImageDrawable(collectionDrawable);
		iv_next.setOnClickListener(this);
		sb_progress.setOnClickListener(this);
		rl_play.setOnClickListener(this);
		sb_progress.setOnSeekBarChangeListener(this);
		// The stored theme colors are resource ids, not color values, so each is passed through
		// getColor; the defaults are the red resources.
		SharedPreferences sp = getSharedPreferences("color_config", Context.MODE_PRIVATE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			int color_dark = sp.getInt("color_dark", R.color.red_dark);
			getWindow().setStatusBarColor(getResources().getColor(color_dark));
		}
		View bg = findViewById(R.id.rl_custom);
		int color = sp.getInt("color", R.color.red);
		bg.setBackgroundColor(getResources().getColor(color));
		// The seek bar and play-bar drawables are looked up by name, so a stored color_name of
		// "blue" needs drawables named seekbar_blue and play_bg_blue.
		int resId = getResources().getIdentifier("seekbar_" + sp.getString("color_name", "red"), "drawable", getPackageName());
		sb_progress.setProgressDrawable(getResources().getDrawable(resId));
		resId = getResources().getIdentifier("play_bg_" + sp.getString("color_name", "red"), "drawable", getPackageName());
		rl_play.setBackgroundDrawable(getResources().getDrawable(resId));
		lv_list = (XListView) findViewById(R.id.lv_list);
		lv_list.setPullRefreshEnable(false);
		lv_list.setPullLoadEnable(false);
		lv_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

				AlertDialog.Builder builder = new AlertDialog.Builder(SearchActivity.this);
				builder.setMessage("确认加入下载列表并下载吗？");
				builder.setTitle("提示");
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The list position is shifted down by one before the adapter is indexed,
						// so list row 3 maps to adapter item 2. A song already in the download
						// list is skipped without a task being added.
						if (!DownloadUtil.getInstance(SearchActivity.this).isContain(mAdapter.getSongId(position - 1))) {
							Toast.makeText(SearchActivity.this, "已添加进下载任务!", Toast.LENGTH_SHORT).show();

							TaskInfo info = new TaskInfo();
							info.song_name = mAdapter.getSongName(position - 1);
							info.song_id = mAdapter.getSongId(position - 1);
							File dir = new File(Environment.getExternalStorageDirectory() + "/com.prinovio.stmusic/download");
							if (!dir.exists()) {
								dir.mkdirs();
							}
							// With id 42 and name "A/B" the file is 42-A_B.mp3 in the download
							// folder, because toFileName keeps the slash from creating a
							// subfolder.
							info.file = new File(dir, toFileName(info.song_id + "-" + info.song_name + ".mp3"));
							DownloadUtil.getInstance(SearchActivity.this).addTask(info);

						}
						dialog.dismiss();
					}

				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
				return true;
			}
		});
		lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The same one-row shift as the long-click handler; the play bar is updated later,
				// when the prepared broadcast arrives.
				preparePlay(position - 1);
			}
		});

		mReceiver = new MyBroadCaseReceiver();
		IntentFilter completionFilter = new IntentFilter();
		completionFilter.addAction("music.play.completion");
		registerReceiver(mReceiver, completionFilter);

		mPercent = new PercentReceiver();
		IntentFilter percentFilter = new IntentFilter();
		percentFilter.addAction("music.play.percent");
		registerReceiver(mPercent, percentFilter);

		mPrepared = new PreparedReceiver();
		IntentFilter preparedFilter = new IntentFilter();
		preparedFilter.addAction("music.prepared");
		registerReceiver(mPrepared, preparedFilter);

		sConnection = new MyServiceConnection();
		Intent serviceIntent = new Intent(this, MusicService.class);
		// Binding is asynchronous: mConnect stays null until onServiceConnected runs.
		bindService(serviceIntent, sConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		on_resume = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Makes the polling TimerTask skip its service calls during teardown, and ends it. A screen
		// left before the service connected has nothing to stop.
		isChanging = true;
		if (mTimer != null) {
			mTimer.cancel();
		}
		try {
			if (mConnect != null) {
				mConnect.stop();
			}
			Log.i("TRK", "服务关闭成功");
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// The service is told to stop while the binder is still held; unbinding and unregistering
		// follow.
		unbindService(sConnection);
		unregisterReceiver(mReceiver);
		unregisterReceiver(mPrepared);
		unregisterReceiver(mPercent);
	}

	/**
	 * Replaces both slash kinds with underscores and keeps every other character.
	 */
	private static String toFileName(String name) {
		return name.replace('/', '_').replace('\\', '_');
	}

	private void search() {
		String text = mEtSearch.getText().toString();
		if (TextUtils.isEmpty(text)) {
			Toast.makeText(this, "请先输入名字！", Toast.LENGTH_SHORT).show();
		} else {
			try {
				// The keyword is percent-encoded as GB2312 for the query string. The loading
				// dialog is shown only when encoding succeeds.
				text = URLEncoder.encode(text, "gb2312");
				loadingDialog = LoadingDialogUtil.createLoadingDialog(this);
				loadingDialog.show();
				requestSearch(text);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	private void requestSearch(String text) {
		SharedPreferences sp = getSharedPreferences("access_config", Context.MODE_PRIVATE);
		// The host depends on the open_ip_access flag, which defaults to true. The encoded keyword
		// is the last query parameter, and both callback paths dismiss the loading dialog.
		XHttpUtil.getInstance().getRequest("http://" + Consts.getUrl(sp.getBoolean("open_ip_access", true)) + "/search.php?type=&keyword=" + text, new XHttpUtil.HttpCallBack() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo, int resultCode) {
				// the result list sits between the column group and the end of the table
				String[] arr = responseInfo.result.split("</colgroup>");
				// A page without the column-group marker counts as having no results.
				if (arr.length < 2) {
					if (loadingDialog != null) {
						loadingDialog.dismiss();
						loadingDialog = null;
					}
					Toast.makeText(SearchActivity.this, "没有搜到相关内容！", Toast.LENGTH_SHORT).show();
				} else {
					// Keeps only the text between the marker and the end of the table.
					String result = arr[1].split("</table>")[0].trim();
					ArrayList<SongInfo> songInfos = new ArrayList<>();
					// First pass: one SongInfo per song link, taking the path segment as its ID; a
					// link like /song/123/"> gives ID 123.
					String regex = "/song/(.*)/\">";
					Pattern pattern = Pattern.compile(regex);
					Matcher matcher = pattern.matcher(result);
					while (matcher.find()) {
						SongInfo songInfo = new SongInfo();
						songInfo.ID = matcher.group(1).trim();
						songInfos.add(songInfo);
					}
					// Second pass: names are assigned by match order, so the i-th link text goes
					// to the i-th song found above.
					regex = "/\">(.*)</a>";
					pattern = Pattern.compile(regex);
					matcher = pattern.matcher(result);
					int i = 0;
					while (matcher.find()) {
						songInfos.get(i).Name = matcher.group(1).trim();
						i++;
					}
					// Third pass: the popularity text is matched the same way and stored with a
					// label prefix in UpUName.
					regex = "px\">(.*)</div>";
					pattern = Pattern.compile(regex);
					matcher = pattern.matcher(result);
					i = 0;
					while (matcher.find()) {
						songInfos.get(i).UpUName = "热度" + matcher.group(1).trim();
						i++;
					}
					// An empty parse keeps the previous list and service queue, but the dialog is
					// still dismissed.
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
	 * Fetches the song's page and cuts the uploader icon path out of it. The path runs up to "
	 * class", minus the one character before it. It is cached in the adapter row, so later
	 * prepared broadcasts for that row load it directly, and it is shown in the play bar.
	 */
	private void requestIcon(String song_id, final int position) {
		SharedPreferences sp = getSharedPreferences("access_config", Context.MODE_PRIVATE);
		XHttpUtil.getInstance().getRequest("http://" + Consts.getUrl(sp.getBoolean("open_ip_access", true)) + "/song/" + song_id, new XHttpUtil.HttpCallBack() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo, int resultCode) {
				String[] arr = responseInfo.result.split("http://image.prinovio.com/images/usericon");
				if (arr.length > 1) {
					int index = arr[1].indexOf(" class");
					String data = arr[1].substring(0, index - 1);
					mAdapter.setIcon(position, data);
					mRequestManager.load("http://image.prinovio.com/images/usericon" + data).centerCrop().into(iv_play_icon);
				}
			}

			@Override
			public void onFail(String errorInfo, int resultCode) {
				// A failed page request shows the default artwork.
				iv_play_icon.setImageDrawable(getResources().getDrawable(R.drawable.music2));
			}
		}, 0);
	}

	/**
	 * Needs a stored uid and a prepared song. A parsed result with code 1 is reported as added;
	 * any other parsed result is reported as removed.
	 */
	private void collection() {
		String u = getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("uid", null);
		if (u == null || "".equals(u)) {
			Toast.makeText(mContext, "请登录后再操作！", Toast.LENGTH_SHORT).show();
			return;
		}
		// -1 means no prepared broadcast has arrived yet.
		if (current_position == -1)
			return;
		String id = mAdapter.getSongId(current_position);
		if (id == null || "".equals(id)) {
			Toast.makeText(mContext, "操作失败！", Toast.LENGTH_SHORT).show();
			return;
		}
		SharedPreferences sp = getSharedPreferences("access_config", Context.MODE_PRIVATE);
		XHttpUtil.getInstance().getRequest("http://" + Consts.getUrl(sp.getBoolean("open_ip_access", true)) + "/api/android/collection.php?uid=" + u + "&songid=" + id, new XHttpUtil.HttpCallBack() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo, int resultCode) {
				String data = responseInfo.result;
				if (data != null) {
					Gson gson = new Gson();
					BaseResult result = gson.fromJson(data, BaseResult.class);
					if (result != null && result.code == 1) {
						Toast.makeText(mContext, "已加入收藏！", Toast.LENGTH_SHORT).show();
					} else
						Toast.makeText(mContext, "已取消收藏！", Toast.LENGTH_SHORT).show();
				}
				Log.i("TRK", "data is " + data);
			}

			@Override
			public void onFail(String errorInfo, int resultCode) {
				Toast.makeText(mContext, "操作失败！", Toast.LENGTH_SHORT).show();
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
	 * Loop mode wraps at the ends: with 5 songs, next from index 4 plays 0 and previous from 0
	 * plays 4. Otherwise loop mode falls through to the service's own step. Modes 0 and 2 also
	 * step in order and stop at the ends. Random mode may pick the current index again.
	 */
	public void calcPlay(boolean isToNext) {
		if (musicList == null || musicList.size() < 1) {
			Toast.makeText(this, "没有可播放的内容！", Toast.LENGTH_SHORT).show();
			return;
		}
		switch (play_state) {
		case 1:
			// wrap around at either end of the list
			if (isToNext) {
				try {
					if (mConnect.getIndex() == musicList.size() - 1) {
						preparePlay(0);
						return;
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			} else {
				try {
					if (mConnect.getIndex() == 0) {
						preparePlay(musicList.size() - 1);
						return;
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			break;
		case 0:
		case 2:
			break;
		case 3:
			if (random == null) {
				random = new Random();
			}
			// musicList is non-empty here, because nextInt rejects a bound of zero.
			preparePlay(random.nextInt(musicList.size()));
			return;
		default:
			return;
		}
		// Loop mode reaches here only away from the ends. In modes 0 and 2 this bounds check makes
		// a step past either end do nothing, and no dialog is shown.
		if (isToNext) {
			try {
				int index = mConnect.getIndex();
				if (index < musicList.size() - 1) {
					// The dialog is dismissed by the prepared or completion receiver, not by this
					// method.
					loadingDialog = LoadingDialogUtil.createLoadingDialog(mContext);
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
					loadingDialog = LoadingDialogUtil.createLoadingDialog(mContext);
					loadingDialog.show();
					mConnect.playPre();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shows the loading dialog and asks the service to play a list index. The UI is filled in only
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
	 * Moves the elapsed-time text update from the timer thread onto the main thread; message 1
	 * carries the current position as an Integer.
	 */
	private Handler mHandler = new Handler() {
		@Override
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
	/**
	 * Set by the prepared broadcast and cleared on completion; it gates the polling task.
	 */
	private boolean is_prepared;
	private int current_position = -1;
	private boolean on_resume;
	private int last_position;

	/**
	 * Called from the prepared receiver. It sizes the seek bar to the service's duration, so
	 * progress and max share the service's units, then starts a fresh polling timer.
	 */
	public void play(int position) {
		if (iv_collection.getVisibility() == View.INVISIBLE) {
			iv_collection.setVisibility(View.VISIBLE);
		}
		iv_play.setImageResource(R.drawable.btn_playback_pause);
		int duration = 0;
		try {
			duration = mConnect.getDuration();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		Log.i("TRK", "duration is " + duration);
		sb_progress.setMax(duration);
		tv_total_time.setText(TimeUtils.formatTime(duration));
		// Re-enables polling after a completion or a drag set the flag.
		isChanging = false;
		// one timer at a time: the last song's is cancelled
		if (mTimer != null) {
			mTimer.cancel();
		}
		mTimer = new Timer();
		// poll the playback position once a second
		TimerTask mTimerTask = new TimerTask() {

			@Override
			public void run() {
				if (!isChanging) {
					try {
						if (is_prepared) {
							// The position is read only while the service reports state 1, the
							// same state the play bar treats as playing.
							if (mConnect.getPlayState() == 1) {
								int curPosition = mConnect.getCurPosition();
								sb_progress.setProgress(curPosition);
								Message msg = mHandler.obtainMessage();
								msg.what = 1;
								msg.obj = curPosition;
								mHandler.sendMessage(msg);
							}
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		};
		// The first run is immediate and then repeats every 1000 ms on the timer's own thread.
		mTimer.schedule(mTimerTask, 0, 1000);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Stops the timer from moving the thumb while the user drags it.
		isChanging = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Seeks once, on release, to the value the thumb was left at.
		isChanging = false;
		try {
			mConnect.seekTo(seekBar.getProgress());
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	class MyServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Wraps the binder so the playback calls go through the MusicConnect interface.
			mConnect = MusicConnect.Stub.asInterface(service);
			Log.i("TRK", "服务启动成功");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			sConnection = null;
		}
	}

	/**
	 * Replaces the list in three places that must stay aligned: musicList, a new adapter over the
	 * same songInfos, and the service queue. The index is set to the last item (10 songs gives 9),
	 * so in loop mode the first next wraps to index 0.
	 */
	private void setData(ArrayList<SongInfo> songInfos) {
		ArrayList<MusicInfo> mList = new ArrayList<>();
		for (int j = 0; j < songInfos.size(); j++) {
			MusicInfo musicInfo = new MusicInfo();
			musicInfo.song_id = songInfos.get(j).ID;
			mList.add(musicInfo);
		}
		musicList = new ArrayList<>();
		musicList.addAll(mList);
		mAdapter = new SongListAdapter(mContext, lv_list, songInfos, mRequestManager);
		lv_list.setAdapter(mAdapter);
		try {
			mConnect.refreshMusicList(musicList);
			mConnect.setIndex(musicList.size() - 1);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	class MyBroadCaseReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			int playPosition = intent.getIntExtra("position", 0);
			// An error broadcast shows a message but still advances like a normal completion.
			if (intent.getBooleanExtra("error", false)) {
				Toast.makeText(mContext, "资源不支持或已失效！", Toast.LENGTH_SHORT).show();
			}
			is_prepared = false;
			if (loadingDialog != null) {
				loadingDialog.dismiss();
				loadingDialog = null;
			}
			tv_time.setText("0:00");
			tv_total_time.setText("0:00");
			// Halts polling until play() runs for the next song.
			isChanging = true;
			// Single mode replays the service's current index. Other modes go through
			// calcPlay(true): loop wraps, random picks again, and mode 0 stops after the last
			// song.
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

	class PercentReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			int percent = intent.getIntExtra("percent", 0);
			// Integer division happens first. With max 250000 and 40 percent, 250000/100 = 2500
			// and 2500 × 40 = 100000. A max below 100 gives 0.
			sb_progress.setSecondaryProgress((sb_progress.getMax() / 100) * percent);
		}
	}

	class PreparedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String sName = intent.getStringExtra("sName");
			// The name text is replaced only when the broadcast carries one.
			if (sName != null)
				tv_user_name.setText(sName);
			is_prepared = true;
			if (loadingDialog != null) {
				loadingDialog.dismiss();
				loadingDialog = null;
			}
			int position = intent.getIntExtra("position", 0);
			String bitrate = intent.getStringExtra("bitrate");
			// play() starts the timer before current_position is recorded, and updateState then
			// marks the row with state 1 and its bitrate.
			play(position);
			current_position = position;
			mAdapter.updateState(position, 1, bitrate);
			// Uses the cached icon path for this row if there is one; otherwise requestIcon
			// fetches and caches it.
			String icon = mAdapter.getIcon(position);
			if (icon != null) {
				mRequestManager.load(icon).centerCrop().into(iv_play_icon);
			} else {
				requestIcon(mAdapter.getSongId(position), position);
			}
			tv_play_name.setText(mAdapter.getSongName(position));
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Slides back in the opposite direction of the detail-screen transition.
		overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_from_right);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_search:
			search();
			break;
		case R.id.iv_next:
			playNext();
			break;
		case R.id.iv_collection:
			collection();
			break;
		case R.id.ll_detail:
			if (current_position != -1) {
				// Opens details only once a song has been prepared, using the adapter row that
				// current_position names.
				startActivity(new Intent(this, SongDetailActivity.class).putExtra("song_name", mAdapter.getSongName(current_position)).putExtra("song_id", mAdapter.getSongId(current_position)));
				overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left);
			}
			break;
		case R.id.rl_play:
			try {
				// State 1 pauses. Otherwise, if the bar paused earlier, playback resumes.
				// Otherwise the first song starts when a list exists.
				if (mConnect.getPlayState() == 1) {
					mConnect.pause();
					has_pause = true;
					mAdapter.setPauseState();
					iv_play.setImageResource(R.drawable.btn_playback_play);
				} else if (has_pause) {
					mConnect.rePlay();
					has_pause = false;
					mAdapter.setRePlayState();
					iv_play.setImageResource(R.drawable.btn_playback_pause);
				} else {
					if (musicList == null || musicList.size() < 1) {
						Toast.makeText(this, "没有可播放的内容！", Toast.LENGTH_SHORT).show();
					} else
						preparePlay(0);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			break;
		}
	}

}
