/*
 * Tests SearchActivity. A search with an empty field is refused at once with a toast. A keyword
 * with no match gets the site's "nothing found" toast, which is awaited. The keyword "雨" returns
 * two songs in a fixed order. Playing the second result puts its name in the player bar, and
 * destroying the screen must leave no timer thread started during the test.
 */
package com.prinovio.ui;

import static com.prinovio.AppHost.rows;
import static com.prinovio.AppHost.toast;
import static com.prinovio.AppHost.view;
import static com.prinovio.AppHost.waitUntil;
import static org.junit.Assert.assertEquals;

import android.widget.EditText;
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
public class SearchActivityTest {
	private AppHost host;

	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void searchesInGb2312AndPlaysAResult() throws Exception {
		host = new AppHost();
		// The thread snapshot comes before start(), so only threads created during the test count
		// toward the final check.
		Set<Thread> timers = AppHost.timers();
		MainActivity main = host.start();
		view(main, R.id.ll_search).performClick();
		SearchActivity search = AppHost.follow(main, SearchActivity.class);
		EditText keyword = view(search, R.id.et_search);
		XListView lv = view(search, R.id.lv_list);

		// The empty-field check happens before any request, so its toast is asserted without
		// waiting.
		view(search, R.id.tv_search).performClick();
		assertEquals("请先输入名字！", toast());
		keyword.setText("没有");
		view(search, R.id.tv_search).performClick();
		waitUntil("no match", () -> "没有搜到相关内容！".equals(toast()));

		keyword.setText("雨");
		view(search, R.id.tv_search).performClick();
		waitUntil("the results", () -> rows(lv) == 2);
		SongListAdapter songs = AppHost.songs(search);
		assertEquals("听见雨声", songs.getSongName(0));
		assertEquals("雨后彩虹", songs.getSongName(1));

		AppHost.play(search, 1);
		assertEquals("雨后彩虹", ((TextView) view(search, R.id.tv_play_name)).getText().toString());
		AppHost.destroy(search);
		waitUntil("the progress timer to end", () -> AppHost.timersSince(timers) == 0);
	}
}
