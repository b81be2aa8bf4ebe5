/*
 * Plays the first song of the first category and opens its SongDetailActivity. It waits until the
 * name is filled in, then checks the title, recommendation words, counts, date and the last two
 * comments. Then the site is stopped and the page is opened again, and the loading dialog must
 * close even though the page cannot be fetched.
 */
package com.prinovio.ui;

import static com.prinovio.AppHost.view;
import static com.prinovio.AppHost.waitUntil;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.songtastedemo.R;
import com.prinovio.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SongDetailActivityTest {
	private AppHost host;

	@After
	public void stop() {
		host.stop();
	}

	/**
	 * Reads the text of the TextView with the given id under parent, so the same id can be read
	 * inside different comment rows.
	 */
	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void thePlayingSongsPageShowsItsWordsCountsAndComments() throws Exception {
		host = new AppHost();
		SongListActivity list = AppHost.openCategory(host.start(), 0);
		AppHost.play(list, 0);
		view(list, R.id.ll_detail).performClick();
		SongDetailActivity detail = AppHost.follow(list, SongDetailActivity.class);
		View page = detail.getWindow().getDecorView();
		// The page arrives from the site after the screen opens, so a filled name marks the moment
		// the other fields can be read.
		waitUntil("the song's page", () -> text(page, R.id.tv_name).length() > 0);

		assertEquals("晴天的约定", text(page, R.id.tv_title));
		assertEquals("晴天的约定", text(page, R.id.tv_name));
		assertEquals("推荐感言 这首晴天的约定很适合安静的时候听", text(page, R.id.tv_tuijian_words));
		assertEquals("热度 900", text(page, R.id.tv_hot_count));
		assertEquals("10 人认为非常好听", text(page, R.id.tv_good_count));
		assertEquals("2016-03-01 第一次推荐", text(page, R.id.tv_time));
		assertEquals(View.VISIBLE, view(detail, R.id.tv_cm).getVisibility());
		LinearLayout content = view(detail, R.id.ll_content);
		// The comments are the last two children of ll_content, in order; the children before them
		// are other parts of the page.
		View last = content.getChildAt(content.getChildCount() - 1);
		View first = content.getChildAt(content.getChildCount() - 2);
		assertEquals("路人甲", text(first, R.id.tv_name));
		assertEquals("很好听", text(first, R.id.tv_content));
		assertEquals("2016-03-03", text(last, R.id.tv_date));
		assertEquals("单曲循环中", text(last, R.id.tv_content));

		// With the site stopped, the second request fails. The dialog is taken right after the
		// screen opens, and waiting for it to hide shows that the failure path closes it too.
		host.site.stop();
		view(list, R.id.ll_detail).performClick();
		AppHost.follow(list, SongDetailActivity.class);
		Dialog loading = ShadowDialog.getLatestDialog();
		waitUntil("the loading dialog to close on a page that cannot be had", () -> !loading.isShowing());
	}
}
