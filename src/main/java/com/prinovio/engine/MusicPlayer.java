package com.prinovio.engine;

import android.content.Context;

import com.prinovio.aidl.MusicInfo;

import java.util.List;

/**
 * Index-based player: play, getIndex and setIndex all refer to positions in the list given to
 * refreshMusicList.
 */
public interface MusicPlayer {
	void refreshMusicList(List<MusicInfo> mediaFileList);//刷新播放列表

	void addMoreMusicList(List<MusicInfo> mediaFileList);
	
	void getFileList(List<MusicInfo> mediaFileList); //获取播放列表

	boolean play(int index); // 播放

	boolean stop(); // 停止

	boolean playNext(); // 下一曲

	boolean pause(); //暂停

	boolean rePlay();
	
	boolean seekTo(int pos);// 调整播放进度

	boolean playPre();// 上一曲

	int getCurPosition(); // 返回歌曲当前进度的时间

	int getPlayState(); // 状态

	int getPlayMode(); // 播放模式

	int getDuration(); // 歌曲的总时间

	void sendPlayStateBrocast(); //发送状态广播

	void setPlayMode(int mode); // 设置播放模式

	void exit(); // 退出

	int getSessionID();

	void setContext(Context context); //设置context

	int getIndex(); // 获取当前播放歌曲的 index

	void setIndex(int index); // 设置当前播放歌曲的 index
}
