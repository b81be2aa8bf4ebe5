package com.prinovio.engine;

import static com.prinovio.AppHost.toast;
import static com.prinovio.AppHost.view;
import static com.prinovio.AppHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.AnimationDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.songtastedemo.MainActivity;
import com.example.songtastedemo.R;
import com.prinovio.AppHost;
import com.prinovio.adapter.SongListAdapter;
import com.prinovio.aidl.MusicConnect;
import com.prinovio.standin.SiteStandIn;
import com.prinovio.ui.SearchActivity;
import com.prinovio.ui.SongListActivity;
import com.prinovio.view.XListView;

import java.io.File;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Mp3MusicPlayerTest {
	private AppHost host;
	private SongListActivity list;

	@Before
	public void start() throws Exception {
		host = new AppHost();
		MainActivity main = host.start();
		list = AppHost.openCategory(main, 0);
	}

	@After
	public void stop() {
		host.stop();
	}

	private String text(int id) {
		return ((TextView) view(list, id)).getText().toString();
	}

	/**
	 * Returns the resource id the ImageView's current drawable was created from, which tells the
	 * play and pause icons apart.
	 */
	private int image(int id) {
		return shadowOf(((ImageView) view(list, id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void aTappedSongStreamsPlaysAndTheNextFollows() throws Exception {
		// Records the timer threads alive before playback, so timers started later can be counted
		// separately.
		Set<Thread> timers = AppHost.timers();
		XListView lv = view(list, R.id.lv_list);
		SongListAdapter songs = AppHost.songs(list);
		AppHost.play(list, 0);

		assertEquals("晴天的约定", text(R.id.tv_play_name));
		assertEquals("林小夏", text(R.id.tv_user_name));
		// AppHost registers cache.mp3 with 300 chunks of 10 ms each: 3000 ms, which shows as 0:03.
		assertEquals("0:03", text(R.id.tv_total_time));
		// 1 is the playing state; the pause test sees 0 after a pause and 1 after resuming.
		assertEquals(1, songs.current_state);
		// Song 0 sits at list position 1, behind the header. Child indices count from the first
		// visible row, hence the offset.
		View row = lv.getChildAt(1 - lv.getFirstVisiblePosition());
		assertTrue(((ImageView) row.findViewById(R.id.iv_state)).getDrawable() instanceof AnimationDrawable);
		assertEquals("普通 128 kb/s", ((TextView) row.findViewById(R.id.tv_bitrate)).getText().toString());
		assertEquals(R.drawable.btn_playback_pause, image(R.id.iv_play));

		File cache = new File(Environment.getExternalStorageDirectory(), "com.prinovio.stmusic/cache/cache.mp3");
		long size = new File(SiteStandIn.defaultData().getParentFile(), "tone.mp3").length();
		SeekBar progress = view(list, R.id.sb_progress);
		waitUntil("the whole song in the cache", () -> progress.getSecondaryProgress() == progress.getMax());
		assertEquals(size, cache.length());

		waitUntil("the next song", () -> songs.current_position == 2);
		assertEquals("夏夜微风", text(R.id.tv_play_name));
		// Once song 0's timer has ended, only song 1's timer is left beyond those present at the
		// start. Destroying the screen must then end that one too.
		waitUntil("the first song's timer to end", () -> AppHost.timersSince(timers) == 1);
		AppHost.destroy(list);
		waitUntil("the timer to end", () -> AppHost.timersSince(timers) == 0);
	}

	@Test
	public void pauseResumeSeekAndNext() throws Exception {
		MusicConnect player = host.connect();
		AppHost.play(list, 0);

		view(list, R.id.rl_play).performClick();
		assertEquals(0, player.getPlayState());
		assertEquals(R.drawable.btn_playback_play, image(R.id.iv_play));
		// Gives the pause time to take hold, then checks that the position does not move over the
		// next 300 ms.
		AppHost.sleep(100);
		int paused = player.getCurPosition();
		AppHost.sleep(300);
		assertEquals(paused, player.getCurPosition());

		view(list, R.id.rl_play).performClick();
		assertEquals(1, player.getPlayState());
		assertEquals(R.drawable.btn_playback_pause, image(R.id.iv_play));

		SeekBar seekBar = view(list, R.id.sb_progress);
		seekBar.setProgress(2000);
		// Sends the end of a drag by hand, as a user letting go of the bar would.
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		assertTrue(player.getCurPosition() >= 2000);
		// 2000 ms shows as 0:02.
		waitUntil("the elapsed time", () -> text(R.id.tv_time).equals("0:02"));

		view(list, R.id.iv_next).performClick();
		waitUntil("the next song", () -> text(R.id.tv_play_name).equals("夏夜微风"));
	}

	@Test
	public void aSongTheSiteCannotGiveIsSkipped() {
		XListView lv = view(list, R.id.lv_list);
		SongListAdapter songs = AppHost.songs(list);
		assertEquals("3008", songs.getSongId(7));
		lv.performItemClick(null, 8, 0);
		// The failed song is skipped: play moves on to position 9, the next song, whose name (data
		// index 8) is then shown.
		waitUntil("the next song", () -> songs.current_position == 9);
		assertEquals("资源不支持或已失效！", toast());
		assertEquals(songs.getSongName(8), text(R.id.tv_play_name));
	}

	@Test
	public void thePlayButtonWithNothingListedSaysSo() {
		// Starts a second main screen only to reach the search screen, which lists nothing.
		MainActivity main = host.start();
		view(main, R.id.ll_search).performClick();
		SearchActivity search = AppHost.follow(main, SearchActivity.class);
		// The condition is always true, so this just runs the main thread's messages once,
		// delivering the service binding before the taps.
		waitUntil("the service", () -> true);
		// Next and play give the same toast when there is nothing to play.
		view(search, R.id.iv_next).performClick();
		assertEquals("没有可播放的内容！", toast());
		view(search, R.id.rl_play).performClick();
		assertEquals("没有可播放的内容！", toast());
	}
}
