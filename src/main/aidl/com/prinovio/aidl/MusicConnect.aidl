package com.prinovio.aidl;

import com.prinovio.aidl.MusicInfo;

/**
 * The player that MusicService binds out; each call goes to its MusicPlayer.
 */
interface MusicConnect {
	void refreshMusicList(in List<MusicInfo> musicFileList);

	void addMoreMusicList(in List<MusicInfo> musicFileList);

	void getFileList(out List<MusicInfo> musicFileList);

	boolean rePlay();

	boolean play(int position);

	boolean pause();

	boolean stop();

	boolean playNext();

	boolean playPre();

	boolean seekTo(int rate);

	int getCurPosition();

	int getDuration();

	int getPlayState();

	int getPlayMode();

	void setPlayMode(int mode);

	void sendPlayStateBrocast();

	void exit();

	int getSessionID();

	int getIndex();

	void setIndex(int index);
}
