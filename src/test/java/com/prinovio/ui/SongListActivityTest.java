/*
 * Tests the category grid on MainActivity and SongListActivity in its three modes: recommendations
 * with pages, scraped category pages, and the local list of downloaded files. The recommendations
 * list refreshes on a long pull, loads more from its footer, and moves between pages with the
 * previous-page button and a page number field. Each new load installs a new SongListAdapter, so
 * the tests wait for the adapter instance to change rather than for a row count alone. Each test
 * starts from a fresh AppHost and MainActivity, which stop() tears down.
 */
package com.prinovio.ui;

import static com.prinovio.AppHost.rows;
import static com.prinovio.AppHost.songs;
import static com.prinovio.AppHost.toast;
import static com.prinovio.AppHost.view;
import static com.prinovio.AppHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.example.songtastedemo.MainActivity;
import com.example.songtastedemo.R;
import com.prinovio.AppHost;
import com.prinovio.adapter.SongListAdapter;
import com.prinovio.view.XListView;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SongListActivityTest {
	private AppHost host;
	private MainActivity main;

	@Before
	public void start() throws Exception {
		host = new AppHost();
		main = host.start();
	}

	@After
	public void stop() {
		host.stop();
	}

	/**
	 * Sends a down event at y = from, then moves in 20 px steps up to to, then an up event at to;
	 * all events share one timestamp. For example, from 10 to 50 sends moves at 10, 30 and 50, a
	 * 40 px drag.
	 */
	private static void pull(XListView lv, float from, float to) {
		long t = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, from, 0));
		for (float y = from; y <= to; y += 20) {
			lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
		}
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, to, 0));
	}

	/**
	 * The footer is the adapter's last view, and a click on it asks the XListView to load more.
	 */
	private static void loadMore(XListView lv) {
		ListAdapter adapter = lv.getAdapter();
		adapter.getView(adapter.getCount() - 1, null, lv).performClick();
	}

	private static void gotoPage(SongListActivity list, String page) {
		((EditText) view(list, R.id.et_page)).setText(page);
		view(list, R.id.btn_goto).performClick();
	}

	@Test
	public void gridListsTheCategoriesAndOpensThem() {
		RecyclerView grid = view(main, R.id.rv_type_list);
		// The grid holds 48 categories. Position 0 (recommendations) sends tab 0 and no "code"
		// extra. Position 3 sends tab 3, code "34" and its title.
		assertEquals(48, grid.getAdapter().getItemCount());
		assertEquals("推荐音乐", ((TextView) grid.findViewHolderForAdapterPosition(0).itemView).getText().toString());

		grid.findViewHolderForAdapterPosition(0).itemView.performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(SongListActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(0, intent.getIntExtra("tab", -9));
		assertNull(intent.getStringExtra("code"));
		assertEquals("推荐音乐", intent.getStringExtra("category_title"));

		grid.findViewHolderForAdapterPosition(3).itemView.performClick();
		intent = shadowOf(main).getNextStartedActivity();
		assertEquals(3, intent.getIntExtra("tab", -9));
		assertEquals("34", intent.getStringExtra("code"));
		assertEquals("R&B", intent.getStringExtra("category_title"));
	}

	@Test
	public void recommendationsPageRefreshAndJump() {
		SongListActivity list = AppHost.openCategory(main, 0);
		XListView lv = view(list, R.id.lv_list);
		assertEquals("推荐音乐", ((TextView) view(list, R.id.tv_title)).getText().toString());
		assertEquals(28, rows(lv));
		assertEquals("晴天的约定", songs(list).getSongName(0));
		// Row 1 has no icon, so its icon view is gone. Reusing that same view for row 0 shows the
		// icon again, which means the adapter sets the icon's visibility on every bind rather than
		// only when a row is made.
		View noIcon = songs(list).getView(1, null, lv);
		assertEquals(View.GONE, noIcon.findViewById(R.id.iv_icon).getVisibility());
		assertEquals(View.VISIBLE, songs(list).getView(0, noIcon, lv).findViewById(R.id.iv_icon).getVisibility());

		SongListAdapter first = songs(list);
		// A 40 px pull stays below the refresh distance. The sleep and a wait on a condition that
		// is already true let any posted work run before the adapter is checked to be unchanged. A
		// 390 px pull does refresh, and the refresh installs a new adapter.
		pull(lv, 10, 50);
		AppHost.sleep(200);
		waitUntil("nothing", () -> true);
		assertTrue("a short pull does not refresh", first == songs(list));
		pull(lv, 10, 400);
		waitUntil("the refresh", () -> songs(list) != first);
		assertEquals(28, rows(lv));

		// The next page adds 6 rows to the 28 already shown, for 34.
		loadMore(lv);
		waitUntil("the next page", () -> rows(lv) == 34);

		SongListAdapter twoPages = songs(list);
		// The page label goes to "1" at once, before the reload arrives. The reload brings back
		// the 28-row first page, and going back again from page 1 only shows a toast.
		view(list, R.id.tv_pre_page).performClick();
		assertEquals("1", ((TextView) view(list, R.id.tv_current_page)).getText().toString());
		waitUntil("page 1 again", () -> songs(list) != twoPages);
		assertEquals(28, rows(lv));
		view(list, R.id.tv_pre_page).performClick();
		assertEquals("当前已是第1页!", toast());

		// An empty field and "0" are both refused as page numbers. Jumping to 2 replaces the list
		// with page 2's 6 rows, whose first song has id "3029".
		gotoPage(list, "");
		assertEquals("请输入正确的页码！", toast());
		gotoPage(list, "0");
		assertEquals("请输入正确的页码！", toast());
		SongListAdapter before = songs(list);
		gotoPage(list, "2");
		waitUntil("page 2", () -> songs(list) != before);
		assertEquals(6, rows(lv));
		assertEquals("3029", songs(list).getSongId(0));
		SongListAdapter page2 = songs(list);
		view(list, R.id.tv_pre_page).performClick();
		waitUntil("page 1 in place of page 2", () -> songs(list) != page2);
		assertEquals(28, rows(lv));
	}

	@Test
	public void screensLeftBeforeThePlayerConnectsClose() {
		// Each screen is created and destroyed before the player service connects; the test passes
		// if none of them throws.
		for (Class<? extends Activity> screen : List.of(SongListActivity.class, SearchActivity.class, RankActivity.class)) {
			Robolectric.buildActivity(screen).create().destroy();
		}
	}

	@Test
	public void categoryPagesAreScraped() {
		// Category 1's rows are read from the site's pages. The first page has 10 songs, each row
		// description shows the heat count, and loading more adds 2 songs for 12.
		SongListActivity list = AppHost.openCategory(main, 1);
		XListView lv = view(list, R.id.lv_list);
		assertEquals("流行", ((TextView) view(list, R.id.tv_title)).getText().toString());
		assertEquals(10, rows(lv));
		assertEquals("3001", songs(list).getSongId(0));
		assertEquals("晴天的约定", songs(list).getSongName(0));
		TextView desc = (TextView) songs(list).getView(0, null, lv).findViewById(R.id.tv_desc);
		assertEquals("热度900", desc.getText().toString());

		loadMore(lv);
		waitUntil("page 2", () -> rows(lv) == 12);
		assertEquals("秋天的童话", songs(list).getSongName(11));
	}

	@Test
	public void localListShowsTheDownloadedSongsAndPlaysThem() throws Exception {
		// The download folder gets an mp3, a wav and a txt. Only the two audio files are listed,
		// so 2 rows are awaited. Their order is not fixed, so index finds the mp3's row by its
		// "3001" id prefix.
		File dir = new File(Environment.getExternalStorageDirectory(), "com.prinovio.stmusic/download");
		dir.mkdirs();
		File song = new File(dir, "3001-晴天的约定.mp3");
		song.createNewFile();
		new File(dir, "live.wav").createNewFile();
		new File(dir, "notes.txt").createNewFile();
		AppHost.addMedia(song, 100);

		view(main, R.id.iv_native_list).performClick();
		SongListActivity list = AppHost.follow(main, SongListActivity.class);
		XListView lv = view(list, R.id.lv_list);
		waitUntil("the local list", () -> rows(lv) == 2);
		assertEquals("本地列表", ((TextView) view(list, R.id.tv_title)).getText().toString());
		int index = "3001".equals(songs(list).getSongId(0)) ? 0 : 1;
		assertEquals("晴天的约定.mp3", songs(list).getSongName(index));

		AppHost.play(list, index);
		assertEquals("晴天的约定.mp3", ((TextView) view(list, R.id.tv_play_name)).getText().toString());

		// The player cannot read the wav: it is passed over, and the list goes on to the mp3.
		List<Integer> prepared = new CopyOnWriteArrayList<>();
		host.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				prepared.add(intent.getIntExtra("position", -1));
			}
		}, new IntentFilter("music.prepared"));
		// Song rows sit at list positions 1 and 2 behind the header, so 2 - index is the wav's
		// position. For example, with the mp3 at index 0 the click goes to position 2, the wav.
		lv.performItemClick(null, 2 - index, 0);
		waitUntil("the mp3 again", () -> prepared.contains(index));

		// A page jump is refused in the local list.
		gotoPage(list, "2");
		assertEquals("本地列表不支持跳页！", toast());
	}
}
