/*
 * Plays a list of MusicInfo entries through one Android MediaPlayer and reports progress and
 * outcomes as broadcasts on the context. For an entry with a song_url, play(position) hands that
 * url straight to the player. For an entry without one, it asks a web service for the song, pulls
 * a code, url and singer name out of the reply with regexes, and starts a DownloadThread that
 * writes the stream into cache.mp3. Once that download passes ten percent, the thread points the
 * player at the file, and onPrepared starts it and broadcasts "music.prepared". setContext must
 * run before play, since the player and WifiLock are built with the context.
 */
package com.prinovio.engine;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;

import com.lidroid.xutils.http.ResponseInfo;
import com.prinovio.aidl.MusicInfo;
import com.prinovio.utils.XHttpUtil;
import com.prinovio.utils.XHttpUtil.HttpCallBack;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MusicPlayerImpl1 implements MusicPlayer, OnPreparedListener,
		OnCompletionListener, OnErrorListener, OnBufferingUpdateListener {

	/**
	 * Set to null by release(), so after stop() or exit() only play() brings a player back,
	 * through createMediaPlayerIfNeeded.
	 */
	private MediaPlayer mPlayer;
	private List<MusicInfo> musicList;// 歌曲列表
	private Context context;
	/**
	 * Set by pause(); makes rePlay resume with start() instead of reloading currentUrl.
	 */
	private boolean has_pause;
	/**
	 * Index into musicList of the current song, sent as "position" in every broadcast; playNext
	 * and playPre step from it.
	 */
	private int currentPosition;
	private WifiLock wifiLock;

	/**
	 * True while the song-url lookup is outstanding; play() returns false meanwhile, and every
	 * callback path clears it.
	 */
	boolean requesting;
	private String currentUrl;
	private DownloadThread downloadThread;
	private boolean local;

	/**
	 * Write handle on cache.mp3, opened for each looked-up song before its DownloadThread is
	 * built.
	 */
	private RandomAccessFile raFile;
	private RandomAccessFile playFile;
	private boolean onPrepared;
	private boolean reTry;
	/**
	 * Cache folder on external storage; the constructor creates it when absent.
	 */
	private File dir = new File(Environment.getExternalStorageDirectory()
			+ "/com.prinovio.stmusic/cache");
	String sName = null;

	public MusicPlayerImpl1() {
		if (!dir.exists())
			dir.mkdirs();
	}

	/**
	 * Builds the WifiLock once and the player on first use or after release, registering this
	 * object for all four player callbacks; an existing player is only reset.
	 */
	private void createMediaPlayerIfNeeded() {
		if (wifiLock == null) {
			WifiManager wm = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			// 代码创建 WifiLock 锁
			wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL,
					"uAmp_lock");
		}

		if (mPlayer == null) {
			mPlayer = new MediaPlayer();
			mPlayer.setWakeMode(context.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
			mPlayer.setOnPreparedListener(this);
			mPlayer.setOnCompletionListener(this);
			mPlayer.setOnErrorListener(this);
			mPlayer.setOnBufferingUpdateListener(this);
		} else {
			// reset() returns the player to its idle state, which setDataSource requires.
			mPlayer.reset();
		}

		if (wifiLock.isHeld()) {
			wifiLock.release();
		}

	}
 
	/**
	 * 刷新数据
	 */
	@Override
	public void refreshMusicList(List<MusicInfo> musicFileList) {
		// The entries are copied into a new list; addMoreMusicList appends to that list, so
		// refreshMusicList must come first.
		musicList = new ArrayList<MusicInfo>();
		musicList.addAll(musicFileList);
	}
	@Override
	public void addMoreMusicList(List<MusicInfo> musicFileList) {
		musicList.addAll(musicFileList);
	}

	@Override
	public void getFileList(List<MusicInfo> musicFileList) {
	 

	}

	@Override
	public boolean rePlay() { 
		if (has_pause) {
			mPlayer.start();
			has_pause = false;
		} else {
			try {
				if (mPlayer.isPlaying())
					mPlayer.stop();
				mPlayer.reset();
				// Reloads from currentUrl, the last looked-up download url; prepareAsync leads to
				// onPrepared, which starts playback.
				mPlayer.setDataSource(currentUrl);
				mPlayer.prepareAsync();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override 
	public boolean play(final int position) { 

		if (requesting)
			return false;

		// The last song's download stops, so that it prepares nothing on the player now.
		if (downloadThread != null)
			downloadThread.flag = false;

		// After stop() there is no player until createMediaPlayerIfNeeded makes one.
		if (mPlayer != null && mPlayer.isPlaying()) {
			mPlayer.stop();
		}
 
		createMediaPlayerIfNeeded();

		MusicInfo musicData = musicList.get(position);
		// A null song_url marks a song whose address must first be looked up online.
		if (musicData.song_url == null) {
			requesting = true;
			XHttpUtil.getInstance().getRequest("http://www.music-service.example/api/android/songurl.php?songid="+musicData.song_id, 
					new HttpCallBack(){
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo,
								int requestCode) {
							String r = responseInfo.result;

					
							// Without DOTALL, .* stays on one line and is greedy, and find() takes
							// the first match, so "<code>0</code>" yields "0".
							String pattern = "<code>(.*)</code>";
							Pattern p = Pattern.compile(pattern);
							Matcher matcher = p.matcher(r);
							String code = null;
							if (matcher.find()) {
								code = matcher.group(1).trim();
							}

							// Code "-1" ends the attempt: completion is broadcast with error=true
							// and requesting is cleared so play can run again.
							if ("-1".equals(code)) 
							{

								currentPosition = position;

								Intent intent = new Intent();
								intent.setAction("music.play.completion");
								intent.putExtra("position", currentPosition);
								intent.putExtra("error", true);
								context.sendBroadcast(intent);
								requesting = false;
								return;
							}

							String url = null;

							pattern = "<url>(.*)</url>";
							p = Pattern.compile(pattern);
							matcher = p.matcher(r);

							if (matcher.find()) {
								url = matcher.group(1).trim();
							}
							// Only urls ending in "mp3" are played; ".../a.mp3" passes, while a
							// missing <url> tag or ".../a.m4a" is reported like code -1.
							if (url == null || !url.endsWith("mp3")) 
							{

								currentPosition = position;
								Intent intent = new Intent();
								intent.setAction("music.play.completion");
								intent.putExtra("position", currentPosition);
								intent.putExtra("error", true);
								context.sendBroadcast(intent);
								requesting = false;
								return;
							}

							// sName is only assigned on a match, so a reply without the tag keeps
							// the previous song's singer.
							pattern = "<singer_name>(.*)</singer_name>";
							p = Pattern.compile(pattern);
							matcher = p.matcher(r);

							if (matcher.find()) {
								sName = matcher.group(1).trim();
							}

							Log.i("TRK", "song_code is " + code + " url is " + url);
							try {
								
								// 获取url播放
								currentPosition = position;
								currentUrl = url;
								// The stream type is set while the player is idle, before the
								// DownloadThread gives it a data source.
								mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
								if (downloadThread != null && downloadThread.flag) {
									downloadThread.flag = false;
								}
								if (raFile != null) {
									raFile.close();
								}
								// Every online song reuses one file name, so the previous song's
								// data is deleted and "rw" creates the file afresh.
								File f = new File(dir, "cache.mp3");
								if (f.exists())
									f.delete();
								

								raFile = new RandomAccessFile(f,"rw");
								// The thread copies the raFile field when it is constructed, so
								// the file must be opened on the line above first.
								downloadThread = new DownloadThread(url, f);
								
								downloadThread.start();
							} catch (Exception e) {
								e.printStackTrace();
								requesting = false;
							}
							requesting = false;
						}
						@Override
						public void onFail(String errorInfo, int requestCode) {
							requesting=false;
						}
					}, 0, "UTF-8");
		} else {
			try {
				local = true;
				currentPosition = position;
				mPlayer.setDataSource(musicData.song_url);
				mPlayer.prepareAsync();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// true means a lookup or a preparation has begun, even when setDataSource failed in the
		// branch above.
		return true;
	}

	@Override
	public boolean pause() {
		mPlayer.pause();
		has_pause = true;
		return true;
	}

	@Override
	public boolean stop() {
		if (downloadThread != null)
			downloadThread.flag = false;
		release();
		return false;
	}

	private void release() {
		if (mPlayer != null) {
			mPlayer.reset();
			mPlayer.release();
			mPlayer = null;
		}

	}

	@Override
	public boolean playNext() {
		// The last song has no next.
		if (currentPosition >= musicList.size() - 1)
			return false;

		if (mPlayer.isPlaying()) {
			mPlayer.stop();
		}

		// currentPosition changes only inside play, and for an online song only once the lookup
		// answers, so a second playNext before that is refused by the requesting check.
		mPlayer.reset();
		play(currentPosition+1);

		return false;
	}

	@Override
	public boolean playPre() {
		// The first song has no previous.
		if (currentPosition <= 0)
			return false;
		if (mPlayer.isPlaying()) {
			mPlayer.stop();
		}

		mPlayer.reset();
		play(currentPosition-1);
		return false;
	}

	@Override
	public boolean seekTo(int rate) {
		// The value goes straight to MediaPlayer.seekTo, which takes milliseconds.
		mPlayer.seekTo(rate);
		return false;
	}

	@Override
	public int getCurPosition() {
		return mPlayer.getCurrentPosition();
	}

	@Override
	public int getDuration() {
		return mPlayer.getDuration();
	}

	@Override
	public int getPlayState() {  
		// A paused or stopped player gives 0.
		return mPlayer.isPlaying() ? 1 : 0;
	}

	@Override
	public int getPlayMode() {
		return 0;
	}

	@Override
	public void setPlayMode(int mode) {
		 
		
	}

	@Override
	public void sendPlayStateBrocast() { 
		
	}

	@Override
	public void exit() {

		// release() also copes with a player that stop() already released.
		release();
		// Clearing the flag makes the download loop exit after its current read.
		if (downloadThread != null)
			downloadThread.flag = false;
		try {
			if (raFile != null)
				raFile.close();
			if (playFile != null)
				playFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// When reTry is set, the prepared source is not started; the flag is only cleared.
		if (reTry) {
			Log.i("TRK", "new duration2 = " + mp.getDuration());
			reTry = false;
		} else {
			// sName is the singer from the last lookup, so a local song carries that value, or
			// null before any lookup.
			mp.start();
			Intent intent = new Intent();
			intent.setAction("music.prepared");
			intent.putExtra("position", currentPosition);
			intent.putExtra("sName", sName);
			context.sendBroadcast(intent);
		}
	}

	@Override
	public int getSessionID() { 
		return mPlayer.getAudioSessionId();
	}

	@Override
	public void setContext(Context context) {
		this.context = context;
		// Player creation uses this context, so it must be set before any playback call.
		createMediaPlayerIfNeeded();
	}

	@Override
	public int getIndex() {
		return currentPosition;
	}

	@Override
	public void setIndex(int index) {
		this.currentPosition = index;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		
		int d = mp.getDuration();
		Log.i("TRK", "duration = " + d);
		Log.i("TRK", "completion");
		try {
			// A local song has no download file.
			if (raFile != null)
				Log.i("TRK", "download file length is" + raFile.getFilePointer());
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Resetting here lets the next play set a new source; the broadcast leaves the choice of
		// the next song to its receiver.
		mp.reset();
		Intent intent = new Intent();
		intent.setAction("music.play.completion");
		intent.putExtra("position", currentPosition);
		context.sendBroadcast(intent);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.i("TRK", "onError");
		mp.reset();
		
		Intent intent = new Intent();
		intent.setAction("music.play.completion");
		intent.putExtra("position", currentPosition);
		context.sendBroadcast(intent);
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
	}

	public class DownloadThread extends Thread {
		/**
		 * Volatile because play, stop and exit clear it from other threads while run() polls it.
		 */
		public volatile boolean flag = true;
		// This song's own file: the next song opens another in the player's raFile.
		private RandomAccessFile raFile = MusicPlayerImpl1.this.raFile;
		private String url;
		private File file;
		private boolean play;
		private boolean seek = false;
		public long contentLength;

		public DownloadThread(String url, File file) {
			this.url = url;
			this.file = file;
		}

		@Override
		public void run() {
			super.run();
			try {
				play = false;
				URL url = new URL(this.url);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setDoInput(true);
				conn.connect();
				InputStream in = conn.getInputStream();
				long length = conn.getContentLength();
				long readLength = 0;
				// Sizing the file to the full content length first means the player opens a file
				// with its final length while bytes past readLength are still unwritten.
				raFile.setLength(length);
				contentLength = length;
				raFile.seek(0);
				byte[] buffer = new byte[8192];
				int len = 0;
				int temp = 0;
				// The flag is tested after each read, so a cancelled thread still writes the
				// buffer it just read.
				while ((len = in.read(buffer)) != -1 && flag) {
					raFile.write(buffer, 0, len);
					readLength += len;
					// Percent of the body received; 300,000 of 3,000,000 bytes gives 10.
					int schedule = (int) (readLength * 100 / length);
					// Any multiple of 6 or 9 is also a multiple of 3, so temp only moves to
					// multiples of 3 and the temp > 10 test first passes at 12 percent.
					if (temp != schedule
							&& (schedule % 9 == 0 || schedule % 6 == 0 || schedule % 3 == 0)) {
						temp = schedule;
						Intent intent = new Intent();
						intent.setAction("music.play.percent");
						intent.putExtra("percent", temp);
						context.sendBroadcast(intent);
					}
					// 缓冲超过10%后开始播放
					if (temp > 10 && !play) {

						if (playFile != null)
							playFile.close();

						// The player reads the partly written file; prepare() blocks this thread,
						// then onPrepared starts playback, and play keeps this step to once per
						// download.
						mPlayer.setDataSource(file.getAbsolutePath());
						mPlayer.prepare();
						play = true;
					}
				}
				// The final 100 percent is sent only when the download was not cancelled.
				if (flag) {
					Intent intent = new Intent();
					intent.setAction("music.play.percent");
					intent.putExtra("percent", 100);
					context.sendBroadcast(intent);
				}
				Log.i("TRK", "finish length = " + file.length());

				raFile.close();
				in.close();
				flag = false;
			} catch (IOException e) {
				e.printStackTrace();
				// A failed download ends the song, as a player error does.
				if (flag) {
					Intent intent = new Intent();
					intent.setAction("music.play.completion");
					intent.putExtra("position", currentPosition);
					context.sendBroadcast(intent);
				}
			}
		}

	}

}
