/*
 * Shows one week's song chart and plays it through a bound music service. onCreate sets up and
 * colors the views, registers three broadcast receivers and binds the service. Once the service
 * connects, the chart page is fetched and parsed out of its HTML, then handed both to the list
 * adapter and to the service as its playlist. Taps, the play button, next and song completion all
 * reach the service through preparePlay, and the service's "music.prepared" broadcast calls
 * play(), which starts a one-second timer that polls the playing position. One loading dialog
 * field is shared: each request that shows it replaces it, and whichever callback ends the wait
 * dismisses it and sets it to null.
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
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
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
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class RankActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	/**
	 * Binder proxy to the music service. It is null until onServiceConnected runs, and most
	 * playback paths call it without a check, so they depend on the binding having finished.
	 */
	private MusicConnect mConnect;
	private View ll_detail;
	private TextView tv_week;
	private ImageView iv_collection;
	private View iv_next;
	private View rl_play;
	private ImageView iv_play;
	private SeekBar sb_progress;
	private MyServiceConnection sConnection;
	private MyBroadCaseReceiver mReceiver;
	private PercentReceiver mPercent;
	private PreparedReceiver mPrepared;
	private String week_id;
	private String song_name;
	private String uid;
	private boolean has_pause;
	/**
	 * Set true by the prepared broadcast and false by the completion broadcast. The progress timer
	 * only polls while it is true.
	 */
	private boolean is_prepared;
	/**
	 * Shared loading dialog. Setting it to null after dismissing lets a later closer skip a second
	 * dismiss.
	 */
	private Dialog loadingDialog;
	private boolean on_resume;
	/**
	 * Selects how calcPlay moves: 1 wraps at both ends, 0 and 2 stop at the ends, 3 picks at
	 * random. On completion, 2 replays the same index.
	 */
	private int play_state = 1;
	private ImageView iv_play_icon;
	private ColorStateList sColor;
	/**
	 * Adapter index of the song last reported prepared. It stays -1 until then, which makes the
	 * detail and collection actions do nothing.
	 */
	private int current_position = -1;
	private TextView tv_play_name;
	private TextView tv_user_name;
	private int last_position;
	private Random random;

	private RequestManager mRequestManager;

	private XListView lv_list;
	private ArrayList<MusicInfo> musicList;
	private SongListAdapter mAdapter;
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mRequestManager = Glide.with(this);
		setContentView(R.layout.activity_rank);
		mContext = this;
		sColor = ColorStateList.valueOf(getResources().getColor(
				R.color.b6));
		// Both values come from the launching intent. week_id is shown as the title and also sent
		// as the chart date in requestWeekData.
		uid = getIntent().getStringExtra("uid");
		week_id = getIntent().getStringExtra("week_id");
		ll_detail = findViewById(R.id.ll_detail);
		ll_detail.setOnClickListener(this);
		tv_week = (TextView) findViewById(R.id.tv_week);
		tv_week.setText(week_id);
		findViewById(R.id.iv_down_task).setOnClickListener(this);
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
		// Stays hidden until play() shows it, so collecting is only offered once a song has been
		// prepared.
		iv_collection.setVisibility(View.INVISIBLE);
		Drawable collectionDrawable = ContextCompat.getDrawable(this, R.drawable.st_collection2);
		DrawableCompat.setTintList(collectionDrawable, sColor);
		iv_collection.setImageDrawable(collectionDrawable);
		iv_next.setOnClickListener(this);
		sb_progress.setOnClickListener(this);
		rl_play.setOnClickListener(this);
		sb_progress.setOnSeekBarChangeListener(this);
		
		// The preferences store color resource ids, not color values, so each one is passed
		// through getColor. Red is used when nothing is stored.
		SharedPreferences sp = getSharedPreferences("color_config",
				MODE_PRIVATE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			int color_dark = sp.getInt("color_dark", R.color.red_dark);
			getWindow().setStatusBarColor(getResources().getColor(color_dark));
		}
		View bg = findViewById(R.id.rl_custom);
		int color = sp.getInt("color", R.color.red);
		bg.setBackgroundColor(getResources().getColor(color));
		
		// Drawables are looked up by name. With color_name "red" this resolves "seekbar_red" here
		// and "play_bg_red" below.
		int resId = this.getResources().getIdentifier("seekbar_" + sp.getString("color_name", "red"), "drawable", 
				getPackageName());
		sb_progress.setProgressDrawable(getResources().getDrawable(resId));
		
		resId = this.getResources().getIdentifier("play_bg_" + sp.getString("color_name", "red"), "drawable", 
				getPackageName());
		rl_play.setBackgroundDrawable(getResources().getDrawable(resId));

		lv_list = (XListView) findViewById(R.id.lv_list);
		lv_list.setPullRefreshEnable(false);
		lv_list.setPullLoadEnable(false);
		
		// List positions run one ahead of adapter indices (position 1 is song 0), so every adapter
		// call uses position - 1.
		lv_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           final int position, long id) {
				AlertDialog.Builder builder = new AlertDialog.Builder(RankActivity.this);
				builder.setMessage("确认加入下载列表并下载吗？");
				builder.setTitle("提示");
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// A song already in the download list is skipped silently. Otherwise a
						// task is queued with a file in a download folder on external storage, and
						// the folder is created if it is missing.
						if (!DownloadUtil.getInstance(RankActivity.this).isContain(mAdapter.getSongId(position - 1))) {
							Toast.makeText(RankActivity.this, "已添加进下载任务!", Toast.LENGTH_SHORT).show();
							final TaskInfo info = new TaskInfo();
							info.song_name = mAdapter.getSongName(position - 1);
							info.song_id = mAdapter.getSongId(position - 1);
							File dir = new File(Environment.getExternalStorageDirectory() + "/com.prinovio.stmusic/download");
							if (!dir.exists()) {
								dir.mkdirs();
							}
							// The file name is "id-name.mp3" with separators replaced. For
							// example, id "42" and name "A/B" give "42-A_B.mp3".
							info.file = new File(dir, toFileName(info.song_id + "-" + info.song_name + ".mp3"));
							DownloadUtil.getInstance(RankActivity.this).addTask(info);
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
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				preparePlay(position - 1);
			}
		});
		// All three receivers registered here are unregistered in onDestroy. They carry
		// completion, buffering percent and prepared events from the service.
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
		// The chart is requested only after this binding connects, because setData passes the
		// playlist to mConnect.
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
		// Setting isChanging first makes any timer tick still pending skip its service call.
		isChanging = true;
		if (mTimer != null) {
			mTimer.cancel();
		}
		try {
			// Playback stops when the screen is destroyed. mConnect is set only once the service
			// has connected, so a screen left before that has nothing to stop.
			if (mConnect != null) {
				mConnect.stop();
			}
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
	 * Replaces both slash kinds and the platform separator with '_', so a song name can't add
	 * directories to the download path.
	 */
	private static String toFileName(String name) {
		return name.replace('/', '_').replace('\\', '_').replace(File.separatorChar, '_');
	}

	/**
	 * The host comes from Consts.getUrl, chosen by the stored "open_ip_access" flag (true when
	 * unset). The dialog shown in onServiceConnected is dismissed on every outcome: null body,
	 * missing table, parsed list, or failure.
	 */
	private void requestWeekData() {
		XHttpUtil
				.getInstance()
				.getRequest(
						"http://"
								+ Consts.getUrl(getSharedPreferences(
										"access_config", MODE_PRIVATE)
										.getBoolean("open_ip_access", true))
								+ "/music.php?tag=chart&dt=" + week_id,
						new XHttpUtil.HttpCallBack() {

							@Override
							public void onSuccess(
									ResponseInfo<String> responseInfo,
									int resultCode) {
								String data = responseInfo.result;
								if (data == null) {
									if (loadingDialog != null) {
										loadingDialog.dismiss();
										loadingDialog = null;
									}
								} else {
									String[] arr = responseInfo.result
											.split("</colgroup>");
									if (arr.length < 2) {
										if (loadingDialog != null) {
											loadingDialog.dismiss();
											loadingDialog = null;
										}
									} else {
										// Keeps the text between the first "</colgroup>" and the
										// next "</table>", then splits it on "WL". Piece 0 comes
										// before the first row and is skipped.
										arr = arr[1].split("</table>")[0].trim()
												.split("WL");
										ArrayList<SongInfo> songInfos = new ArrayList<SongInfo>();
										for (int i = 1; i < arr.length; i++) {
											// Each row is split on the three-character sequence
											// quote, comma, quote. Field 1 becomes the ID, fields
											// 2 and 3 become "title - artist", and field 5 becomes
											// the uploader. For example,
											// x","7","Song","Art","y","Bob gives ID 7, Name "Song
											// - Art" and UpUName "Bob".
											String[] fields = arr[i].split("\",\"");
											SongInfo songInfo = new SongInfo();
											songInfo.ID = fields[1];
											songInfo.Name = fields[2] + " - " + fields[3];
											songInfo.UpUName = fields[5];
											songInfos.add(songInfo);
										}
										// An empty parse leaves the adapter and the service
										// playlist as they were.
										if (songInfos.size() > 0) {
											setData(songInfos);
										}
										if (loadingDialog != null) {
											loadingDialog.dismiss();
											loadingDialog = null;
										}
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
	 * Fetches the song's page and takes the text that follows the user-icon prefix. It cuts at "
	 * class", minus one more character for the closing quote. For example, ...usericon/a/b.jpg"
	 * class= gives "/a/b.jpg". That path is cached in the adapter so the next prepare of this
	 * position loads it directly.
	 */
	private void requestIcon(String song_id, final int position) {
		XHttpUtil
				.getInstance()
				.getRequest(
						"http://"
								+ Consts.getUrl(getSharedPreferences(
										"access_config", MODE_PRIVATE)
										.getBoolean("open_ip_access", true))
								+ "/song/" + song_id,
						new XHttpUtil.HttpCallBack() {

							@Override
							public void onSuccess(
									ResponseInfo<String> responseInfo,
									int resultCode) {
								String[] arr = responseInfo.result
										.split("http://image.prinovio.com/images/usericon");
								if (arr.length > 1) {
									int index = arr[1].indexOf(" class");
									String data = arr[1].substring(0,
											index - 1);
									mAdapter.setIcon(position, data);
									mRequestManager.load("http://image.prinovio.com/images/usericon" + data)
											.centerCrop().into(iv_play_icon);
								}
							}

							@Override
							public void onFail(String errorInfo, int resultCode) {
								// A failed lookup shows the default artwork instead of keeping the
								// previous song's icon.
								iv_play_icon.setImageDrawable(getResources().getDrawable(R.drawable.music2));
							}
						}, 0);
	}

	/**
	 * Needs a stored non-empty uid and a prepared song. The same request is sent each time, and
	 * its reply decides the message: code 1 reports the song added, and any other parsed reply
	 * reports it removed.
	 */
	private void collection() {
		String u = getSharedPreferences("user_info", MODE_PRIVATE)
				.getString("uid", null);
		if (u == null || "".equals(u)) {
			Toast.makeText(mContext, "请登录后再操作！", Toast.LENGTH_SHORT)
					.show();
		} else {
			if (current_position != -1) {
				String id = mAdapter.getSongId(current_position);
				if (id == null || "".equals(id)) {
					Toast.makeText(mContext, "操作失败！", Toast.LENGTH_SHORT)
							.show();
				} else {
					XHttpUtil
							.getInstance()
							.getRequest(
									"http://"
											+ Consts.getUrl(getSharedPreferences(
													"access_config",
													MODE_PRIVATE).getBoolean(
													"open_ip_access", true))
											+ "/api/android/collection.php?uid="
											+ u + "&songid=" + id,
									new XHttpUtil.HttpCallBack() {

										@Override
										public void onSuccess(
												ResponseInfo<String> responseInfo,
												int resultCode) {
											String data = responseInfo.result;
											if (data != null) {
												Gson gson = new Gson();
												BaseResult result = gson
														.fromJson(
																data,
																BaseResult.class);
												if (result != null
														&& result.code == 1) {
													Toast.makeText(
															mContext,
															"已加入收藏！",
															Toast.LENGTH_SHORT)
															.show();
												} else {
													Toast.makeText(
															mContext,
															"已取消收藏！",
															Toast.LENGTH_SHORT)
															.show();
												}
											}
											Log.i("TRK", "data is " + data);
										}

										@Override
										public void onFail(String errorInfo,
												int resultCode) {
											Toast.makeText(mContext, "操作失败！",
													Toast.LENGTH_SHORT).show();
										}
									}, 0);
				}
			}
		}
	}

	public void playPre() {
		calcPlay(false);
	}

	public void playNext() {
		calcPlay(true);
	}

	/**
	 * Moves through musicList according to play_state. In state 1, next from the last index wraps
	 * to 0 and previous from index 0 wraps to the last; otherwise it falls through to the bounded
	 * step of states 0 and 2, which does nothing at either end. State 3 picks a random index. With
	 * no song listed nothing is played.
	 */
	public void calcPlay(boolean isToNext) {
		if (musicList == null || musicList.size() < 1) {
			Toast.makeText(mContext, "没有可播放的内容！", Toast.LENGTH_SHORT).show();
			return;
		}
		switch (play_state) {
		case 1:
			if (isToNext) {
				try {
					// In state 1, next from the last index wraps to 0. If the index lookup throws,
					// control falls into the bounded step below.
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
			// no wrap-around needed: continue with a regular step
		case 0:
		case 2:
			if (isToNext) {
				try {
					int index = mConnect.getIndex();
					// The loading dialog is only shown when a step actually happens, so at an end
					// of the list nothing changes on screen.
					if (index < musicList.size() - 1) {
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
			break;
		case 3:
			if (random == null) {
				random = new Random();
			}
			// The random pick may equal the current index, which restarts the same song.
			preparePlay(random.nextInt(musicList.size()));
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the dialog before asking the service to play. The dialog is closed by the prepared or
	 * completion broadcast, not here.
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
	 * Called from the prepared broadcast. It sizes the seek bar to the service's duration, so
	 * progress and seek values use the same units the service reports.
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
		// Clearing isChanging restarts polling, which completion, dragging or destroy had paused.
		isChanging = false;
		// The last song's timer is cancelled, so one timer polls at a time.
		if (mTimer != null) {
			mTimer.cancel();
		}
		mTimer = new Timer();
		TimerTask mTimerTask = new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer's background thread. The text is updated through mHandler
				// because that handler is created on the main thread with the activity, while the
				// seek bar is set here directly.
				if (!isChanging) {
					try {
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
		// First tick at once, then every 1000 ms, until the next play() or onDestroy cancels the
		// timer.
		mTimer.schedule(mTimerTask, 0, 1000);
	}

	/**
	 * While true, timer ticks skip polling. It is set during a drag, after completion and on
	 * destroy, so the bar does not jump under the user's finger or read a stopped service.
	 */
	private boolean isChanging;
	private TextView tv_total_time;
	private TextView tv_time;
	private Timer mTimer;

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

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
	}

	/**
	 * Pauses polling so a tick can't overwrite the thumb while it is being dragged.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		isChanging = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Polling resumes and the service seeks to the released progress, which shares the
		// duration's units.
		isChanging = false;
		try {
			mConnect.seekTo(seekBar.getProgress());
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each MusicInfo carries only song_id. The adapter keeps the full SongInfo list for names and
	 * icons.
	 */
	private void setData(ArrayList<SongInfo> songInfos) {
		ArrayList<MusicInfo> mList = new ArrayList<MusicInfo>();
		for (int j = 0; j < songInfos.size(); j++) {
			MusicInfo musicInfo = new MusicInfo();
			musicInfo.song_id = songInfos.get(j).ID;
			mList.add(musicInfo);
		}
		musicList = new ArrayList<MusicInfo>();
		musicList.addAll(mList);
		mAdapter = new SongListAdapter(mContext, lv_list, songInfos, mRequestManager);
		lv_list.setAdapter(mAdapter);
		try {
			mConnect.refreshMusicList(musicList);
			// Putting the service on the last index means that in state 1 the first next wraps to
			// 0. For example, with 10 songs the index is 9, and calcPlay(true) calls
			// preparePlay(0).
			mConnect.setIndex(musicList.size() - 1);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	class MyBroadCaseReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// An "error" extra still advances as a normal completion would, after a toast.
			int position = intent.getIntExtra("position", 0);
			boolean isError = intent.getBooleanExtra("error", false);
			if (isError) {
				Toast.makeText(mContext, "资源不支持或已失效！", Toast.LENGTH_SHORT).show();
			}
			is_prepared = false;
			if (loadingDialog != null) {
				loadingDialog.dismiss();
				loadingDialog = null;
			}
			tv_time.setText("0:00");
			tv_total_time.setText("0:00");
			// Polling stops and both time labels reset to 0:00 before the next song is chosen.
			isChanging = true;
			// State 2 replays the service's current index. Every other state moves forward through
			// calcPlay, which in states 0 and 2 does nothing after the last song, so playback ends
			// there.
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
			// Scales the buffered percent to the bar's max, dividing first. For example, a max of
			// 200000 at 50 percent gives 2000 * 50 = 100000.
			sb_progress.setSecondaryProgress(sb_progress.getMax() / 100
					* percent);
		}
	}

	class PreparedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String sName = intent.getStringExtra("sName");
			if (sName != null) {
				tv_user_name.setText(sName);
			}
			// Marks the song ready so polling can run, then closes the dialog opened by
			// preparePlay or calcPlay.
			is_prepared = true;
			if (loadingDialog != null) {
				loadingDialog.dismiss();
				loadingDialog = null;
			}
			int position = intent.getIntExtra("position", 0);
			String bitrate = intent.getStringExtra("bitrate");
			play(position);
			current_position = position;
			mAdapter.updateState(position, 1, bitrate);
			// A cached icon path loads straight into the artwork. Without one, requestIcon fetches
			// and caches it for this position.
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
		overridePendingTransition(R.anim.slide_in_from_left,
				R.anim.slide_out_from_right);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_down_task:
			Intent intent = new Intent(this, DownloadListActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_from_right,R.anim.slide_out_from_left);
			break;
		case R.id.ll_detail:
			if (current_position != -1) {
				Intent detailIntent = new Intent(this, SongDetailActivity.class);
				detailIntent.putExtra("song_name",
                        mAdapter.getSongName(current_position));
				detailIntent.putExtra("song_id", mAdapter.getSongId(current_position));
				startActivity(detailIntent);
				overridePendingTransition(R.anim.slide_in_from_right,R.anim.slide_out_from_left);
			}
			break;
		case R.id.iv_collection:
			collection();
			break;
		// Three cases. If the service is playing, it pauses and has_pause is set. If has_pause is
		// set, playback resumes. Otherwise playback starts from index 0, or a toast shows when the
		// list is empty.
		case R.id.rl_play:
			try {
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
						Toast.makeText(this, "没有可播放的内容！", Toast.LENGTH_SHORT)
								.show();
					} else {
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
		default:
			break;
		}
	}

	class MyServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Loading the chart starts here, so the playlist can only exist once mConnect is set.
			mConnect = MusicConnect.Stub.asInterface(service);
			loadingDialog = LoadingDialogUtil.createLoadingDialog(RankActivity.this);
			loadingDialog.show();
			requestWeekData();
			Log.i("TRK", "服务启动成功");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			sConnection = null;
		}
	}

}
