/*
 * Renders the song rows and keeps the play-state icon of the current song in step with playback.
 * current_position and last_position are stored as the data index plus one. getView marks the row
 * whose position equals current_position - 1, while updateState, setPauseState and setRePlayState
 * compare the stored values with the list's visible positions. They use last_view, the icon last
 * set to the playing animation, to change a row in place without rebuilding the list. Per-song
 * fields such as mp3URL, UpUIcon, bitrate and unavailable are read and written through
 * position-based accessors on the shared SongInfo list.
 */
package com.prinovio.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.example.songtastedemo.R;
import com.prinovio.bean.SongInfo;
import com.prinovio.view.XListView;

import java.util.ArrayList;

public class SongListAdapter extends BaseAdapter {
    /**
     * 上个播放歌曲的位置
     */
    private int last_position = -1;
    /**
     * 当前歌曲的位置
     */
    public int current_position = -1;
    /**
     * 当前歌曲的状态(取值范围：1：播放  2：暂停)
     */
    public int current_state;
    private Context mContext;
    /**
     * Stored as given, not copied, so addMore and the setters change the caller's list and
     * SongInfo objects as well.
     */
    private ArrayList<SongInfo> mDatas;
    /**
     * 上个播放歌曲的显示图标（比如暂停状态显示的图标是三条矩形框）
     */
    private ImageView last_view;
    /**
     * Used to find on-screen rows by visible position so their icons can be changed directly.
     */
    private XListView listView;
    private RequestManager mRequestManager;
    /**
     * 非播放状态下显示的颜色
     */
    private ColorStateList sColorStateNotPlaying;
    /**
     * 播放状态下显示的颜色
     */
    private ColorStateList sColorStatePlaying;
    /**
     * The playing tint uses the saved theme color resource ID, defaulting to R.color.red under the
     * same key MainActivity reads; non-playing rows use a fixed color.
     */
    private void initializeColorStateLists(Context ctx) {
        sColorStateNotPlaying = ColorStateList.valueOf(
                ctx.getResources().getColor(R.color.media_item_icon_not_playing));
        SharedPreferences sp=ctx.getSharedPreferences("color_config", Context.MODE_PRIVATE);
        sColorStatePlaying = ColorStateList.valueOf(
                ctx.getResources().getColor(sp.getInt("color", R.color.red)));
    }
    public SongListAdapter(Context context, XListView listView, ArrayList<SongInfo> datas,
            RequestManager requestManager) {
        mContext = context;
        mDatas = datas;
        this.listView = listView;
        mRequestManager = requestManager;
        initializeColorStateLists(mContext);
    }
    @Override
    public int getCount() {
        return mDatas.size();
    }
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * 根据歌曲在歌单中的位置返回歌曲的ID（歌曲在网页端的ID）
     * @param position 歌曲位置（范围从0到mDatas.size()-1）
     * @return 歌曲的ID
     */
    public String getSongId(int position) {
        // Like the other position accessors, this throws IndexOutOfBoundsException when position
        // is outside 0 to size-1.
        return mDatas.get(position).ID;
    }

    /**
     * 设置歌曲文件（在本地）的URL
     * @param position 歌曲位置（范围从0到mDatas.size()-1）
     * @param mp3URL 歌曲的本地URL
     */
    public void setMp3URL(int position, String mp3URL) {
        mDatas.get(position).mp3URL = mp3URL;
    }

    /**
     * 获取歌曲图片的URL
     * @param position 歌曲位置（范围从0到mDatas.size()-1）
     * @return 歌曲图片URL
     */
    public String getIcon(int position) {
        return mDatas.get(position).UpUIcon;
    }
    /**
     * 设置歌曲图片（在本地）的URL
     * @param position 歌曲位置（范围从0到mDatas.size()-1）
     * @param icon 歌曲图片（在本地）的URL
     */
    public void setIcon(int position, String icon) {
        mDatas.get(position).UpUIcon = icon;
    }
    /**
     * 获取歌曲文件（在本地）的URL
     * @param position 歌曲位置（范围从0到mDatas.size()-1）
     * @return 歌曲文件（在本地）的URL
     */
    public String getMp3URL(int position) {
        return mDatas.get(position).mp3URL;
    }
    /**
     * 获取歌曲文件名称
     * @param position 歌曲位置（范围从0到mDatas.size()-1）
     * @return 歌曲文件名称
     */
    public String getSongName(int position) {
        return mDatas.get(position).Name;
    }

    /**
     * 将该歌曲标注为“不可用”
     * @param position 歌曲位置（范围从0到mDatas.size()-1）
     */
    public void setUnavailable(int position) {
        mDatas.get(position).unavailable = true;
    }

    /**
     * 判断该歌曲是否为“不可用”
     * @param position 歌曲位置（范围从0到mDatas.size()-1）
     * @return false：可用   true：不可用
     */
    public boolean getUnavailable(int position) {
        return mDatas.get(position).unavailable;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_song_list, null);
            holder = new ViewHolder();
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
            holder.tv_desc = (TextView) convertView.findViewById(R.id.tv_desc);
            holder.iv_state = (ImageView) convertView.findViewById(R.id.iv_state);
            holder.tv_bitrate = (TextView) convertView.findViewById(R.id.tv_bitrate);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // 设置比特率和频率显示
        if (mDatas.get(position).bitrate != null) {
            holder.tv_bitrate.setText(mDatas.get(position).bitrate);
        } else {
            holder.tv_bitrate.setText("");
        }
        holder.tv_name.setText(mDatas.get(position).Name);
        holder.tv_desc.setText(mDatas.get(position).UpUName);
        // 设置播放状态
        Drawable drawable = ContextCompat.getDrawable(mContext, R.drawable.ic_play_arrow_black_36dp);
        DrawableCompat.setTintList(drawable, sColorStateNotPlaying);
        holder.iv_state.setImageDrawable(drawable);
        holder.iv_state.setVisibility(View.VISIBLE);
        // For example, after updateState(3, 1, ...) current_position is 4, so only data row 3
        // matches here.
        if (position == current_position -1) {
            // State 1 shows the animated equalizer and records this row's icon in last_view, with
            // last_position back in plus-one form, so later pause or replay calls can reach it.
            if (current_state == 1) {
                AnimationDrawable playDrawable = (AnimationDrawable) ContextCompat.getDrawable(mContext, R.drawable.ic_equalizer_white_36dp);
                DrawableCompat.setTintList(playDrawable, sColorStatePlaying);
                holder.iv_state.setImageDrawable(playDrawable);
                playDrawable.start();
                holder.iv_state.setVisibility(View.VISIBLE);
                last_position = position + 1;
                last_view = holder.iv_state;
            } else if (current_state == 2) {
                Drawable pauseDrawable = ContextCompat.getDrawable(mContext, R.drawable.ic_equalizer1_white_36dp);
                DrawableCompat.setTintList(pauseDrawable, sColorStateNotPlaying);
                holder.iv_state.setImageDrawable(pauseDrawable);
                holder.iv_state.setVisibility(View.VISIBLE);
            }
        }
        // 是否显示图标，以及显示的图标
        if (mDatas.get(position).UpUIcon == null) {
            holder.iv_icon.setVisibility(View.GONE);
        } else {
            // A recycled row may have hidden it for a song without an icon.
            holder.iv_icon.setVisibility(View.VISIBLE);
            mRequestManager.load(mDatas.get(position).UpUIcon).centerCrop().into(holder.iv_icon);
        }
        // 设定描述的显示与否（本地列表不显示描述）
        if (mDatas.get(position).mp3URL != null) {
            holder.tv_desc.setText(" ");
        }
        return convertView;
    }

    /**
     * 添加新的歌曲列表（加载更多）
     * @param songInfos 新的歌曲列表
     */
    public void addMore(ArrayList<SongInfo> songInfos) {
        // Appends to the list given at construction and redraws; the marked row keeps its index
        // because new songs go after it.
        mDatas.addAll(songInfos);
        notifyDataSetChanged();
    }

    /**
     * 更新视图（自动播放下一首歌曲后）
     * @param position 当前播放的歌曲位置（范围从0到mDatas.size()-1）
     * @param state 当前播放歌曲状态
     */
    public void updateState(int position, int state, String bitrate) {
        // Stored plus one so it can be compared directly with the visible positions below. The
        // bitrate is also written into the data so getView shows it after scrolling.
        current_position = position + 1;
        this.current_state = state;
        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();
        mDatas.get(position).bitrate = bitrate;
        // The old icon is reset only while its row is on screen; off-screen rows are reset by
        // getView when redrawn.
        if (last_position >= first && last_position <= last) {
            if (last_view != null) {
                Drawable drawable = ContextCompat.getDrawable(mContext, R.drawable.ic_play_arrow_black_36dp);
                DrawableCompat.setTintList(drawable, sColorStateNotPlaying);
                last_view.setImageDrawable(drawable);
            }
        }
        // For example, with data index 5, current_position is 6, and if rows 3 to 9 are visible
        // the child at 6 - 3 = 3 gets the animation. When the row is off screen, last_view and
        // last_position stay unchanged, and getView marks the row once it scrolls into view.
        if (current_position >= first && current_position <= last) {
            ImageView iv_state = (ImageView) listView.getChildAt(current_position - first)
                    .findViewById(R.id.iv_state);
            AnimationDrawable animation = (AnimationDrawable) ContextCompat.getDrawable(mContext, R.drawable.ic_equalizer_white_36dp);
            DrawableCompat.setTintList(animation, sColorStatePlaying);
            iv_state.setImageDrawable(animation);
            animation.start();
            TextView tv_bitrate = (TextView) listView.getChildAt(current_position - first).findViewById(R.id.tv_bitrate);
            tv_bitrate.setText(bitrate);
            // Tracks this view so the next state change can update it without scanning the list.
            last_view = iv_state;
            last_position = current_position;
        }
    }

    /**
     * 设置暂停时的播放状态显示（手动暂停时使用）
     */
    public void setPauseState() {
        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();
        // Set even when the row is off screen, so getView draws the paused icon when the row comes
        // back.
        current_state = 2;
        if (last_position >= first && last_position <= last) {
            if (last_view != null) {
                Drawable pauseDrawable = ContextCompat.getDrawable(mContext, R.drawable.ic_equalizer1_white_36dp);
                DrawableCompat.setTintList(pauseDrawable, sColorStateNotPlaying);
                last_view.setImageDrawable(pauseDrawable);
            }
        }
    }

    /**
     * 设置播放状态显示（重新播放时使用）
     */
    public void setRePlayState() {
        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();
        // As in the pause case, the state is kept for getView, and only the row at last_position
        // is changed in place.
        current_state = 1;
        if (last_position >= first && last_position <= last) {
            if (last_view != null) {
                AnimationDrawable animation = (AnimationDrawable) ContextCompat.getDrawable(mContext, R.drawable.ic_equalizer_white_36dp);
                DrawableCompat.setTintList(animation, sColorStatePlaying);
                last_view.setImageDrawable(animation);
                animation.start();
            }
        }
    }

    /**
     * Holds a row's views and is stored in the view tag, so recycled rows skip findViewById.
     */
    class ViewHolder {
        ImageView iv_icon;
        ImageView iv_state;
        TextView tv_bitrate;
        TextView tv_desc;
        TextView tv_name;
    }
}
