/*
 * Checks the weekly charts on the first tab and the RankActivity that a week opens. Opening the
 * second tab and then the first leaves the chart list in the content container's second child and
 * the week list in its third; both are awaited at 3 rows. Clicking week "1112" opens its chart
 * with 12 songs, the first song plays, and once the screen is destroyed every timer thread started
 * during the test must be gone.
 */
package com.prinovio.ui;

import static com.prinovio.AppHost.rows;
import static com.prinovio.AppHost.view;
import static com.prinovio.AppHost.waitUntil;
import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.example.songtastedemo.MainActivity;
import com.example.songtastedemo.R;
import com.prinovio.AppHost;
import com.prinovio.adapter.SongListAdapter;
import com.prinovio.view.XListView;

import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RankActivityTest {
	private AppHost host;

	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void weeksOpenTheirChartAndItPlays() throws Exception {
		host = new AppHost();
		// The threads are snapshotted before the app starts, so timersSince counts only the timers
		// this test created.
		Set<Thread> timers = AppHost.timers();
		MainActivity main = host.start();
		view(main, R.id.rl_bottom_mine2).performClick();
		view(main, R.id.rl_bottom_mine1).performClick();
		ViewGroup content = view(main, R.id.rl_content);
		ListView chart = (ListView) content.getChildAt(1).findViewById(R.id.lv_list);
		ListView weeks = (ListView) content.getChildAt(2).findViewById(R.id.lv_list);
		waitUntil("the weeks", () -> rows(weeks) == 3 && rows(chart) == 3);
		assertEquals("1112", weeks.getAdapter().getItem(1));

		// Position 1 is the "1112" entry checked just above, and the screen that opens shows that
		// week as its title.
		weeks.performItemClick(null, 1, 0);
		RankActivity rank = AppHost.follow(main, RankActivity.class);
		assertEquals("1112", ((TextView) view(rank, R.id.tv_week)).getText().toString());
		XListView lv = view(rank, R.id.lv_list);
		waitUntil("the week's songs", () -> rows(lv) == 12);
		SongListAdapter songs = AppHost.songs(rank);
		assertEquals("3001", songs.getSongId(0));
		assertEquals("林小夏 - 晴天的约定", songs.getSongName(0));

		// Once a song plays, the player bar shows its "artist - title" name. Destroying the screen
		// must also end the progress timer that playback started.
		AppHost.play(rank, 0);
		assertEquals("林小夏 - 晴天的约定", ((TextView) view(rank, R.id.tv_play_name)).getText().toString());
		AppHost.destroy(rank);
		waitUntil("the progress timer to end", () -> AppHost.timersSince(timers) == 0);
	}
}
