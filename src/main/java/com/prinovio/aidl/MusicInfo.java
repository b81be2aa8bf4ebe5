/*
 * One playlist entry made of two strings that can cross process boundaries as a Parcel.
 */
package com.prinovio.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 播放列表中的一首歌：song_url 为本地文件（可为空，空时由歌曲代码向服务器请求地址），song_id 为歌曲代码
 */
public class MusicInfo implements Parcelable {
	public String song_url;
	public String song_id;

	public MusicInfo() {
	}

	public MusicInfo(String song_url, String song_id) {
		this.song_url = song_url;
		this.song_id = song_id;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(song_url);
		dest.writeString(song_id);
	}

	public static final Creator<MusicInfo> CREATOR = new Creator<MusicInfo>() {
		@Override
		public MusicInfo createFromParcel(Parcel source) {
			// Java evaluates arguments left to right, so the reads come back in the order
			// writeToParcel wrote them: song_url, then song_id.
			return new MusicInfo(source.readString(), source.readString());
		}

		@Override
		public MusicInfo[] newArray(int size) {
			return new MusicInfo[size];
		}
	};
}
