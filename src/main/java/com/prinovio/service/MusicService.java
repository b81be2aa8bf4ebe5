/*
 * Hosts one MP3 player behind an AIDL binder so that bound clients can control playback. onCreate
 * builds the Mp3MusicPlayer and the MusicConnect binder, and onBind returns that same binder to
 * every client. Each binder method passes its arguments straight to the player and returns the
 * player's result unchanged, so all bound clients share one player and its state.
 */
package com.prinovio.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.prinovio.aidl.MusicInfo;
import com.prinovio.engine.Mp3MusicPlayer;
import com.prinovio.engine.MusicPlayer;

import java.util.List;

public class MusicService extends Service {

	// Binder
	private MusicConnect mBinder;
	// 播放器
	private MusicPlayer mPlayer;

	@Override
	public IBinder onBind(Intent intent) {
		// Android calls onCreate before onBind, so the binder already exists here; every binding
		// receives the same instance.
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The player is given the application context right after construction, before any binder
		// call can reach it.
		mPlayer = new Mp3MusicPlayer();
		mPlayer.setContext(getApplicationContext());
		mBinder = new MusicConnect();
	}

	/**
	 * This inner class has the same simple name as the AIDL interface, so the Stub is named by its
	 * full package to avoid referring to itself.
	 */
	class MusicConnect extends com.prinovio.aidl.MusicConnect.Stub {

		@Override
		public void refreshMusicList(List<MusicInfo> musicFileList)
				throws RemoteException {
			// Calls from another process arrive on binder threads rather than the main thread, and
			// this class adds no locking around the player.
			mPlayer.refreshMusicList(musicFileList);
		}

		@Override
		public void addMoreMusicList(List<MusicInfo> musicFileList)
				throws RemoteException {
			mPlayer.addMoreMusicList(musicFileList);
		}

		@Override
		public void getFileList(List<MusicInfo> musicFileList)
				throws RemoteException {
			mPlayer.getFileList(musicFileList);
		}

		@Override
		public boolean rePlay() throws RemoteException {
			return mPlayer.rePlay();
		}

		@Override
		public boolean play(int position) throws RemoteException {
			return mPlayer.play(position);
		}

		@Override
		public boolean pause() throws RemoteException {
			return mPlayer.pause();
		}

		@Override
		public boolean stop() throws RemoteException {
			return mPlayer.stop();
		}

		@Override
		public boolean playNext() throws RemoteException {
			return mPlayer.playNext();
		}

		@Override
		public boolean playPre() throws RemoteException {
			return mPlayer.playPre();
		}

		@Override
		public boolean seekTo(int rate) throws RemoteException {
			return mPlayer.seekTo(rate);
		}

		@Override
		public int getCurPosition() throws RemoteException {
			return mPlayer.getCurPosition();
		}

		@Override
		public int getDuration() throws RemoteException {
			return mPlayer.getDuration();
		}

		@Override
		public int getPlayState() throws RemoteException {
			return mPlayer.getPlayState();
		}

		@Override
		public int getPlayMode() throws RemoteException {
			return mPlayer.getPlayMode();
		}

		@Override
		public void setPlayMode(int mode) throws RemoteException {
			mPlayer.setPlayMode(mode);
		}

		@Override
		public void sendPlayStateBrocast() throws RemoteException {
			mPlayer.sendPlayStateBrocast();
		}

		@Override
		public void exit() throws RemoteException {
			// This is the only path that reaches the player's exit; onDestroy below does not call
			// it.
			mPlayer.exit();
		}

		@Override
		public int getSessionID() throws RemoteException {
			return mPlayer.getSessionID();
		}

		@Override
		public int getIndex() throws RemoteException {
			return mPlayer.getIndex();
		}

		@Override
		public void setIndex(int index) throws RemoteException {
			mPlayer.setIndex(index);
		}
	}

	@Override
	public void onDestroy() {
		System.out.println("service destroy");
		super.onDestroy();
	}
}
