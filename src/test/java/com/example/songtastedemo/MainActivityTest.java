package com.example.songtastedemo;

import static com.prinovio.AppHost.toast;
import static com.prinovio.AppHost.view;
import static com.prinovio.AppHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.prinovio.AppHost;
import com.prinovio.standin.SiteStandIn;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Parallel arrays: TABS[i] is the tab that is clicked and LABELS[i] is its text, with index 0
	 * being Home.
	 */
	private static final int[] TABS = {R.id.rl_bottom_home, R.id.rl_bottom_mine1, R.id.rl_bottom_mine2, R.id.rl_bottom_mine3};
	private static final int[] LABELS = {R.id.tv_home, R.id.tv_mine1, R.id.tv_mine2, R.id.tv_mine3};

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private AppHost host;

	@After
	public void stop() {
		host.stop();
	}

	/**
	 * Only the label at index tab may be red; every other label must be black_333.
	 */
	private void assertSelected(MainActivity main, int tab) {
		for (int i = 0; i < LABELS.length; i++) {
			int color = main.getResources().getColor(i == tab ? R.color.red : R.color.black_333);
			assertEquals("tab " + i, color, ((TextView) view(main, LABELS[i])).getCurrentTextColor());
		}
	}

	@Test
	public void startsOnHomeInTheThemeColour() throws Exception {
		host = new AppHost();
		MainActivity main = host.start();

		assertEquals("Home", ((TextView) view(main, R.id.tv_home)).getText().toString());
		assertEquals("Rank", ((TextView) view(main, R.id.tv_mine1)).getText().toString());
		assertEquals("Chart", ((TextView) view(main, R.id.tv_mine2)).getText().toString());
		assertEquals("Mine", ((TextView) view(main, R.id.tv_mine3)).getText().toString());
		assertSelected(main, 0);
		assertEquals(main.getResources().getColor(R.color.red_dark), main.getWindow().getStatusBarColor());
		// Before any other tab is opened, the content area holds only the Home fragment.
		assertEquals(1, ((ViewGroup) view(main, R.id.rl_content)).getChildCount());
	}

	@Test
	public void toastsWhenTheUpdateServerHasANewerVersion() throws Exception {
		host = new AppHost();
		host.start();
		waitUntil("the new-version notice", () -> "有新版本，请去www.updates.example下载！".equals(toast()));
	}

	@Test
	public void saysNothingWhenTheVersionIsNotNewer() throws Exception {
		File data = folder.newFile("site-data.json");
		String text = new String(Files.readAllBytes(SiteStandIn.defaultData().toPath()), "UTF-8");
		Files.write(data.toPath(), text.replace("\"version_code\":2", "\"version_code\":1").getBytes("UTF-8"));
		host = new AppHost(data);
		MainActivity main = host.start();
		// The Rank tab's own request goes after the version check; both answers are in after it.
		view(main, R.id.rl_bottom_mine1).performClick();
		// Child 1 is the Rank fragment, because fragments are added to rl_content in the order
		// their tabs are first opened.
		ListView weeks = (ListView) ((ViewGroup) view(main, R.id.rl_content)).getChildAt(1).findViewById(R.id.lv_list);
		waitUntil("the weeks", () -> AppHost.rows(weeks) > 0);
		// Runs the main thread for 300 ms more, so any late toast would have shown by the time of
		// the check.
		long end = System.currentTimeMillis() + 300;
		waitUntil("a while", () -> System.currentTimeMillis() > end);
		assertNull(toast());
	}

	@Test
	public void tabsRecolourAndKeepTheirFragments() throws Exception {
		host = new AppHost();
		MainActivity main = host.start();
		ViewGroup content = view(main, R.id.rl_content);
		// Opening tab n adds its fragment as child n, giving n + 1 children, and only the new one
		// is shown.
		for (int tab = 1; tab < TABS.length; tab++) {
			view(main, TABS[tab]).performClick();
			assertSelected(main, tab);
			assertEquals(tab + 1, content.getChildCount());
			for (int i = 0; i < content.getChildCount(); i++) {
				assertEquals("fragment " + i, i == tab, content.getChildAt(i).isShown());
			}
		}
		ListView weeks = (ListView) content.getChildAt(1).findViewById(R.id.lv_list);
		waitUntil("the weeks", () -> AppHost.rows(weeks) > 0);
		ListAdapter loaded = weeks.getAdapter();

		// Going to Home and back shows the Rank fragment again without re-adding it, so there are
		// still 4 children and its list keeps the adapter it loaded.
		view(main, R.id.rl_bottom_home).performClick();
		view(main, R.id.rl_bottom_mine1).performClick();
		assertSelected(main, 1);
		assertEquals(4, content.getChildCount());
		assertTrue(content.getChildAt(1).isShown());
		assertSame(loaded, weeks.getAdapter());
	}

	@Test
	public void backTwiceWithinTwoSecondsLeaves() throws Exception {
		host = new AppHost();
		MainActivity main = host.start();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

		// onKeyDown returns true both times, meaning the key is consumed. The first press only
		// toasts; the second, sent straight after, finishes the activity.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals("再按一次退出", toast());
		assertFalse(main.isFinishing());
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertTrue(main.isFinishing());
	}
}
