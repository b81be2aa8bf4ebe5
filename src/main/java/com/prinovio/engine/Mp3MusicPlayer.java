/*
 * Plays songs from a list by downloading an MP3 into a local cache file and decoding it with
 * MediaExtractor and MediaCodec into an AudioTrack. play() either decodes a known song_url
 * directly, or first asks the server for the URL, reads tag-wrapped fields from the reply with
 * regexes, and starts a DownloadThread that begins decoding once enough of the file has arrived.
 * The caller's thread, the HTTP callback, the download thread and the decode thread coordinate
 * through volatile flags: playing marks a live decode loop, has_break asks it to exit, has_pause
 * holds it, and stop makes it release resources as it leaves. Results reach the app only as
 * broadcasts sent through the context, so setContext and refreshMusicList must be called before
 * play.
 */
package com.prinovio.engine;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.util.Log;

import com.example.songtastedemo.Consts;
import com.lidroid.xutils.http.ResponseInfo;
import com.prinovio.aidl.MusicInfo;
import com.prinovio.utils.HttpConfigs;
import com.prinovio.utils.XHttpUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Mp3MusicPlayer implements MusicPlayer {

	private final String TAG = "TRK";

	private Context context;

	private WifiManager.WifiLock wifiLock;

	private RandomAccessFile raFile;
	/**
	 * Every download writes cache.mp3 here and decode reads the same path, so only one song is
	 * cached at a time.
	 */
	private File dir = new File(Environment.getExternalStorageDirectory()
			+ "/com.prinovio.stmusic/cache");
	private String currentUrl;

	/**
	 * Index into musicList of the song last requested; it is sent as "position" in every broadcast
	 * and is the base for playNext and playPre.
	 */
	private int currentPosition;

	/**
	 * Null until refreshMusicList runs, so addMoreMusicList and play need that call first.
	 */
	private List<MusicInfo> musicList;
	/**
	 * Whether "music.prepared" has gone out for the current decode; each new decode clears it.
	 */
	private boolean onPrepared;

	private DownloadThread downloadThread;

	// The flags below are shared by the caller's, the download and the decode threads.
	private volatile boolean playing;
	/**
	 * When true, the decode loop returns at its next non-empty output chunk; a new download or
	 * direct decode clears it.
	 */
	private volatile boolean has_break;

	private volatile boolean stop;

	/**
	 * Playback progress in milliseconds, summed from wall-clock time per output chunk and
	 * overwritten by seekTo2.
	 */
	private int play_duration;

	/**
	 * While true the decode loop sleeps in 50 ms steps before writing any more audio.
	 */
	private volatile boolean has_pause;

	/**
	 * True while the song URL request is in flight; play() ignores calls and returns false until
	 * it clears.
	 */
	volatile boolean requesting;

	/**
	 * Singer parsed from the last URL reply, sent with "music.prepared"; it keeps its old value if
	 * a reply lacks the tag.
	 */
	String sName = null;

	public Mp3MusicPlayer() {
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	@Override
	public void refreshMusicList(List<MusicInfo> musicFileList) {
		// Copies the entries into a fresh list, so later additions change this player's list and
		// not the caller's.
		musicList = new ArrayList<MusicInfo>();
		musicList.addAll(musicFileList);
	}

	@Override
	public void addMoreMusicList(List<MusicInfo> musicFileList) {
		musicList.addAll(musicFileList);
	}

	@Override
	public void getFileList(List<MusicInfo> mediaFileList) {
	}

	@Override
	public boolean rePlay() {
		// Only resumes a paused track; clearing has_pause first lets the decode loop leave its
		// wait and feed the track again.
		if (getState() == AudioTrack.PLAYSTATE_PAUSED) {
			has_pause = false;
			mAudioTrack.play();
		}
		return false;
	}

	/**
	 * Signals the download to stop and frees the codec, extractor and track; callers first wait
	 * for playing to be false so no decode loop is still using them.
	 */
	private void reset() {
		has_pause = false;
		has_break = true;
		if (downloadThread != null) {
			downloadThread.flag = false;
			downloadThread = null;
		}
		if (mMediaCodec != null) {
			mMediaCodec.stop();
			mMediaCodec.release();
			mMediaCodec = null;
		}

		if (extractor != null) {
			extractor.release();
			extractor = null;
		}
		if (mAudioTrack != null) {
			mAudioTrack.release();
			mAudioTrack = null;
		}

		mime = null;
		format = null;
		sampleRate = 0;
		channels = 0;
		bitrate = 0;
		presentationTimeUs = 0;
		duration = 0;

		play_duration = 0;
	}

	@Override
	public boolean play(final int position) {
		// Returns true once work has started asynchronously; an index outside the list makes
		// musicList.get throw.
		if (!requesting) {
			has_pause = false;
			has_break = true;
			if (downloadThread != null) {
				downloadThread.flag = false;
				downloadThread = null;
			}

			final MusicInfo musicData = musicList.get(position);
			// With no known URL, the host comes from Consts.getUrl using the open_ip_access
			// preference, which defaults to true.
			if (musicData.song_url == null) {
				requesting = true;
				String url = "http://"
						+ Consts.getUrl(context.getSharedPreferences(
								"access_config", Context.MODE_PRIVATE).getBoolean(
								"open_ip_access", true))
						+ "/api/android/songurl.php?songid="
						+ musicData.song_id;
				XHttpUtil.getInstance().getRequest(url,
						new XHttpUtil.HttpCallBack() {

							@Override
							public void onSuccess(ResponseInfo<String> responseInfo,
									int result) {
								String r = responseInfo.result;
								String code = null, url = null;
								// The first code element's text; "-1" means the song is
								// unavailable and is reported as a completion with error=true.
								String regex = "<code>(.*)</code>";
								Pattern pattern = Pattern.compile(regex);
								Matcher matcher = pattern.matcher(r);
								if (matcher.find()) {
									code = matcher.group(1).trim();
								}
								if ("-1".equals(code)) {
									currentPosition = position;
									Intent i = new Intent();
									i.setAction("music.play.completion");
									i.putExtra("position", currentPosition);
									i.putExtra("error", true);
									context.sendBroadcast(i);
									requesting = false;
								} else {
									regex = "<url>(.*)</url>";
									pattern = Pattern.compile(regex);
									matcher = pattern.matcher(r);
									if (matcher.find()) {
										url = matcher.group(1).trim();
									}
									// A missing URL or one not ending in "mp3" gets the same error
									// broadcast.
									if (url == null || !url.endsWith("mp3")) {
										currentPosition = position;
										Intent i = new Intent();
										i.setAction("music.play.completion");
										i.putExtra("position", currentPosition);
										i.putExtra("error", true);
										context.sendBroadcast(i);
										requesting = false;
									} else {
										regex = "<singer_name>(.*)</singer_name>";
										pattern = Pattern.compile(regex);
										matcher = pattern.matcher(r);
										if (matcher.find()) {
											sName = matcher.group(1).trim();
										}
										Log.i(TAG, "song_code is " + code
												+ " url is " + url);
										try {
											currentPosition = position;
											currentUrl = url;
											// The file is deleted and reopened for each song; the
											// new RandomAccessFile is picked up by the
											// DownloadThread built below.
											File mp3File = new File(dir,
													"cache.mp3");
											if (mp3File.exists()) {
												mp3File.delete();
											}
											try {
												raFile = new RandomAccessFile(
														mp3File, "rw");
											} catch (FileNotFoundException e) {
												e.printStackTrace();
											}
											// Waits for the old decode loop to notice has_break
											// and return, so reset() doesn't free a codec still in
											// use.
											while (playing) {
												try {
													Thread.sleep(50);
												} catch (InterruptedException e) {
													e.printStackTrace();
												}
											}
											// reset() sets has_break again; DownloadThread.run
											// clears it before any new decode starts.
											reset();
											downloadThread = new DownloadThread(
													url);
											downloadThread.start();
										} catch (Exception e) {
											e.printStackTrace();
											requesting = false;
										}
										requesting = false;
									}
								}

							}

							@Override
							public void onFail(String strMsg, int result) {
								requesting = false;
							}

						}, 0, "UTF-8");
			} else {
				// Same wait as in the download path, so the old loop is gone before reset().
				while (playing) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				reset();
				// has_break is cleared on the new thread just before decoding, so the new loop
				// doesn't exit at once.
				new Thread(new Runnable() {
					@Override
					public void run() {
						currentPosition = position;
						onPrepared = false;
						has_break = false;
						decode(musicData.song_url);
					}
				}).start();
			}
			return true;
		}

		return false;

	}

	@Override
	public synchronized boolean pause() {
		if (getState() == AudioTrack.PLAYSTATE_PLAYING) {
			mAudioTrack.pause();
			has_pause = true;
		}
		return true;
	}

	@Override
	public boolean stop() {
		has_break = true;
		stop = true;
		return false;
	}

	private void release() {
		reset();
	}

	@Override
	public boolean playNext() {
		// No wrap-around: at the last index play receives musicList.size() and throws, unless a
		// request is in flight.
		play(currentPosition + 1);
		return false;
	}

	@Override
	public boolean playPre() {
		// At index 0, play receives -1.
		play(currentPosition - 1);
		return false;
	}

	@Override
	public boolean seekTo(int pos) {
		seekTo2(pos);
		return false;
	}

	// 获取当前进度
	@Override
	public int getCurPosition() {

		return play_duration;
	}

	// 歌曲的总时间
	@Override
	public int getDuration() {
		// duration is in microseconds, so 215,000,000 gives 215,000 ms; it reads 0 before a decode
		// has read the format.
		return (int) (duration / 1000);
	}

	/**
	 * 播放状态，0-未播放 1-播放中
	 */
	@Override
	public int getPlayState() {
		// Buffering, paused and error states all count as not playing.
		if (mAudioTrack != null
				&& mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
			return 1;// 播放中
		} else {
			return 0;// 未播放， 包括缓冲中和异常中
		}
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

	// 退出播放器
	@Override
	public void exit() {
		has_break = true;
		awaitDecodeEnd();
		reset();
	}

	/**
	 * Frees a paused decode loop and waits until it has returned, so that reset() frees nothing it
	 * still uses.
	 */
	private void awaitDecodeEnd() {
		// A paused loop sleeps before it reaches its has_break check, so has_pause must clear or
		// this wait never ends.
		has_pause = false;
		has_break = true;
		while (playing) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public int getSessionID() {
		return 0;
	}

	@Override
	public void setContext(Context context) {
		// Storing the context and ending any current playback go together; reset() itself sends no
		// broadcast.
		this.context = context;
		awaitDecodeEnd();
		reset();
	}

	@Override
	public int getIndex() {
		return currentPosition;
	}

	@Override
	public void setIndex(int index) {
		currentPosition = index;
	}

	/**
	 * Streams the HTTP body into the cache file, broadcasts download percent and starts decoding
	 * once more than 3% is written; the player clears flag to cancel it, checked after each read.
	 */
	public class DownloadThread extends Thread {
		public volatile boolean flag = true;
		/**
		 * Whether this download has already started its decode thread.
		 */
		private boolean play;
		// This song's own cache file: a later song opens another in the player's raFile.
		private RandomAccessFile raFile = Mp3MusicPlayer.this.raFile;

		private String url;

		public DownloadThread(String url) {
			this.url = url;
		}

		@Override
		public void run() {
			super.run();

			try {
				play = false;
				// Cleared here so the decode thread this download starts isn't told to exit at
				// once.
				has_break = false;
				onPrepared = false;
				URL url = new URL(this.url);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setDoInput(true);
				conn.setConnectTimeout(HttpConfigs.TIME_OUT);
				conn.setReadTimeout(HttpConfigs.TIME_OUT);
				conn.connect();
				// A non-200 reply closes the file and broadcasts completion without the error
				// extra.
				if (200 == conn.getResponseCode()) {
					InputStream in = conn.getInputStream();
					long length = conn.getContentLength();
					long readLength = 0;
					// Sizes the cache file to the announced length and writes it from the start.
					raFile.setLength(length);
					raFile.seek(0);
					byte[] buffer = new byte[8192];
					int temp = 0;
					int len;
					while (-1 != (len = in.read(buffer))) {
						if (!flag)
							break;
						raFile.write(buffer, 0, len);
						readLength += len;
						// Whole percent written, e.g. 3,000,000 of 4,000,000 bytes gives 75. Any
						// multiple of 9 or 6 is a multiple of 3, so a broadcast goes out whenever
						// a new multiple of 3 is reached; temp holds only those values.
						int schedule = (int) (readLength * 100 / length);
						if (temp != schedule
								&& (((schedule % 9 == 0) || (schedule % 6 == 0)) || (schedule % 3 == 0))) {
							temp = schedule;
							Intent i = new Intent();
							i.setAction("music.play.percent");
							i.putExtra("percent", temp);
							context.sendBroadcast(i);
							Log.i(TAG, "send percent is " + temp);
						}
						// 缓冲超过3%后开始边下边播
						if (temp > 3) {
							if (!play) {
								Log.i(TAG, "start playing ");
								new Thread(new Runnable() {
									@Override
									public void run() {
										// The decoder reads the same cache file this thread keeps
										// writing.
										decode(dir + "/cache.mp3");
									}
								}).start();
								play = true;
							}
						}
					}
					// 100% is sent only if the download wasn't cancelled.
					if (flag) {
						Intent i = new Intent();
						i.setAction("music.play.percent");
						i.putExtra("percent", 100);
						context.sendBroadcast(i);
					}
					raFile.close();
					in.close();
					flag = false;
				} else {
					raFile.close();
					if (flag) {
						Intent i = new Intent();
						i.setAction("music.play.completion");
						i.putExtra("position", currentPosition);
						context.sendBroadcast(i);
					}
				}
			} catch (IOException e) {
				// On a read or connect error, completion is broadcast unless the download was
				// cancelled.
				e.printStackTrace();
				if (flag) {
					Intent i = new Intent();
					i.setAction("music.play.completion");
					i.putExtra("position", currentPosition);
					context.sendBroadcast(i);
				}
			}
		}
	}

	// android.media作MP3解码
	private MediaExtractor extractor;

	private MediaCodec mMediaCodec;

	private AudioTrack mAudioTrack;

	private MediaFormat format;

	private String mime = null;

	/**
	 * bitrate is bits per second from the track format, or 0 if that key is missing.
	 */
	private int sampleRate = 0, channels = 0, bitrate = 0;

	/**
	 * presentationTimeUs is the timestamp of the last sample fed to the codec; duration is in
	 * microseconds.
	 */
	private long presentationTimeUs = 0, duration = 0;

	/**
	 * AudioTrack.PLAYSTATE_STOPPED when there is no track.
	 */
	public int getState() {
		if (null != mAudioTrack) {
			return mAudioTrack.getPlayState();
		} else {
			return AudioTrack.PLAYSTATE_STOPPED;
		}
	}

	/**
	 * Starts a track that is not playing, unless a pause came first: pause() takes the same lock,
	 * so the decode loop can't undo a pause made after its wait.
	 */
	private synchronized boolean startUnlessPaused() {
		// Returns true only when this call started the track; after rePlay the track is already
		// playing, so it returns false.
		if (has_pause || mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
			return false;
		}
		mAudioTrack.play();
		return true;
	}

	public void seekTo2(int progress) {
		// Ignored with no track. The target is in microseconds and clamped to 1 s before the end:
		// progress 300,000 ms with duration 215,000,000 µs seeks to 214,000,000 µs, while
		// play_duration still becomes 300,000.
		if (null != mAudioTrack) {
			play_duration = progress;
			extractor.seekTo(progress * 1000 > duration ? duration - 1000
					: progress * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC); // 这里传入微妙，int型得出的时间不够准
		}
	}

	private void decode(String path) {
		// Set before anything else so play() and awaitDecodeEnd wait for this loop; every exit
		// path clears it.
		playing = true;

		long time;
		extractor = new MediaExtractor();
		try {
			// If this fails, getTrackFormat throws, format stays null as reset() left it, and the
			// else branch broadcasts completion.
			extractor.setDataSource(path);// 设置文件路径
		} catch (Exception e) {
			Log.e(TAG, " 设置文件路径错误" + e.getMessage());
		}

		try {
			// Only track 0 is used; if a later key is missing, the values read before it stay set
			// and bitrate stays 0.
			format = extractor.getTrackFormat(0);
			mime = format.getString(MediaFormat.KEY_MIME); // 音频文件格式mime类型
			sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);// 采样率48k,44.1k
			channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);// 声道数量
			duration = format.getLong(MediaFormat.KEY_DURATION); // 时长
			bitrate = format.getInteger(MediaFormat.KEY_BIT_RATE);
		} catch (Exception e) {
			Log.e(TAG, "音频文件信息读取出错：" + e.getMessage());
		}
		Log.d(TAG, "Track info: mime:" + mime + " 采样率sampleRate:" + sampleRate
				+ " channels:" + channels + " bitrate:" + bitrate
				+ " duration:" + duration);

		// check if this is supposed to be our MP3 file
		if (format != null && mime.startsWith("audio/")) {
			try {
				mMediaCodec = MediaCodec.createDecoderByType(mime);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (null == mMediaCodec) {
				Log.e(TAG, "创建解码器失败！");
				playing = false;
				Intent i = new Intent();
				i.setAction("music.play.completion");
				i.putExtra("position", currentPosition);
				context.sendBroadcast(i);
				return;
			}

			mMediaCodec.configure(format, null, null, 0);
			// MediaCodec解码开始
			mMediaCodec.start();
			ByteBuffer[] codecInputBuffers = mMediaCodec.getInputBuffers();
			ByteBuffer[] codecOutputBuffers = mMediaCodec.getOutputBuffers();

			// 配置AudioTrack
			int channelConfiguration = (channels == 1 ? AudioFormat.CHANNEL_OUT_MONO
					: AudioFormat.CHANNEL_OUT_STEREO); // 输出声道
			Log.i(TAG, "channelConfiguration=" + channelConfiguration);
			extractor.selectTrack(0);// 选择此音频轨道
			int audioEncoding = (bitrate == 8 ? AudioFormat.ENCODING_PCM_8BIT
					: AudioFormat.ENCODING_PCM_16BIT);

			// 它需要的缓冲区大小的AudioTrack
			int minBufferSize = AudioTrack.getMinBufferSize(sampleRate,
					channelConfiguration, audioEncoding);

			try {
				mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
						sampleRate, channelConfiguration, audioEncoding,
						minBufferSize, AudioTrack.MODE_STREAM);
			} catch (IllegalArgumentException e) {
				playing = false;
				reset();
				Intent i = new Intent();
				i.setAction("music.play.completion");
				i.putExtra("position", currentPosition);
				context.sendBroadcast(i);
				e.printStackTrace();
				return;
			}

			// start decoding
			final long kTimeOutUs = 0;// 超时时间
			boolean sawInputEOS = false;// 取数据结束
			boolean sawOutputEOS = false;// 解压数据结束
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

			while (!sawOutputEOS) {
				time = System.currentTimeMillis();
				try {

					// read a buffer before feeding it to the decoder,读取数据到缓存
					if (!sawInputEOS) {
						int inputBufIndex = mMediaCodec
								.dequeueInputBuffer(kTimeOutUs);// 取输入数据的队列索引
						if (inputBufIndex >= 0) {// 此ByteBuffer已空，可填入数据
							ByteBuffer dstBuf = codecInputBuffers[inputBufIndex];// 根据此队列索引取ByteBuffer

							int sampleSize = extractor.readSampleData(dstBuf, 0);// 读取数据，返回读取数据大小

							// At the end an empty buffer flagged END_OF_STREAM is queued with the
							// last sample's timestamp.
							if (sampleSize < 0) {// 表示数据取完
								Log.d(TAG, "saw input EOS. Stopping playback");// 数据取完
								sawInputEOS = true;
								sampleSize = 0;
							} else {
								presentationTimeUs = extractor
										.getSampleTime();// 返回当前帧的显示时间

							}
							mMediaCodec.queueInputBuffer(inputBufIndex, 0, // offset
									sampleSize, presentationTimeUs,
									sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM
											: 0);
							if (!sawInputEOS) {
								extractor.advance();// 前进到下一帧
							}
						} else {
							Log.e(TAG, "inputBufIndex " + inputBufIndex); // 索引为负值表示暂无可用的输入缓存

						}
					} // !sawInputEOS
					// encode to PCM and push it to the AudioTrack
					int res = mMediaCodec.dequeueOutputBuffer(info,
							kTimeOutUs);// 取得解码数据

					if (res >= 0) {// 缓存索引
						int outputBufIndex = res;// 缓存索引
						ByteBuffer buf = codecOutputBuffers[outputBufIndex];// 根据索引取得解码后的缓存

						final byte[] chunk = new byte[info.size];
						buf.get(chunk); // Read the buffer all at once从缓存中读取pcm数据
						buf.clear(); // 每次取完数据后，需要清空ByteBuffer
						if (chunk.length > 0) {

							// Time is restarted after the pause wait, so paused time never adds to
							// play_duration.
							play_duration += (System.currentTimeMillis() - time);
							while (has_pause) {
								try {
									Thread.sleep(50);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}

							time = System.currentTimeMillis();
							// has_break is seen only here, after a non-empty chunk, so a loop that
							// yields no output does not exit.
							if (has_break) {
								// A stop releases here, once, before play() may go on to reset().
								if (stop) {
									stop = false;
									release();
								}
								playing = false;
								return;
							}

							// "music.prepared" is sent once per decode. E.g. bitrate 320,000 gives
							// "高品 320 kb/s", 128,000 gives "普通 128 kb/s", and 1,000 or less gives
							// "未识别".
							if (startUnlessPaused()) {
								if (!onPrepared) {
									Intent i = new Intent();
									i.setAction("music.prepared");
									i.putExtra("position", currentPosition);
									if (bitrate > 1000) {
										i.putExtra(
												"bitrate",
												(((bitrate / 1000) > 200) ? "高品 "
														: "普通 ")
														+ (bitrate / 1000)
														+ " kb/s");
									} else {
										i.putExtra("bitrate", "未识别");
									}
									i.putExtra("sName", sName);
									context.sendBroadcast(i);
									onPrepared = true;
								}
							}

							// In stream mode this write waits for room in the track, which paces
							// the loop to playback speed.
							mAudioTrack.write(chunk, 0, chunk.length);// 往track中写数据
						}// if chunk

						mMediaCodec.releaseOutputBuffer(outputBufIndex, false);// 释放释放ByteBuffer
						if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
							Log.d(TAG, "saw output EOS.");

							sawOutputEOS = true;
						}

						// Adds the time spent writing this chunk to the track.
						play_duration += (System.currentTimeMillis() - time);
					} else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
						codecOutputBuffers = mMediaCodec.getOutputBuffers();// 若返回INFO_OUTPUT_BUFFERS_CHANGED，缓存数据改变时调用
						Log.w(TAG, "[AudioDecoder]output buffers have changed.");
					} else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
						MediaFormat oformat = mMediaCodec.getOutputFormat();
						Log.w(TAG, "[AudioDecoder]output format has changed to "
								+ oformat);
					} else {
						Log.w(TAG, "[AudioDecoder] dequeueOutputBuffer returned "
								+ res);
					}

				} catch (RuntimeException e) {
					// A NullPointerException ends decoding with no completion broadcast, and lets
					// a waiting play() go on. Other runtime errors are logged and the loop goes on.
					if (e instanceof NullPointerException) {
						playing = false;
						return;
					} else {
						Log.e(TAG, "[decodeMP3] error:" + e.getMessage());
					}

				}
			}

			// Normal end: resets the player and broadcasts completion for this position without
			// the error extra.
			Log.e(TAG, "play duration is:" + play_duration);

			playing = false;
			reset();

			Intent i = new Intent();
			i.setAction("music.play.completion");
			i.putExtra("position", currentPosition);
			context.sendBroadcast(i);
		} else {
			// Reached when the format couldn't be read or isn't audio; completion is broadcast for
			// this position.
			Log.e(TAG, "不是音频文件 end !");

			playing = false;
			Intent i = new Intent();
			i.setAction("music.play.completion");
			i.putExtra("position", currentPosition);
			context.sendBroadcast(i);
		}
	}

}
