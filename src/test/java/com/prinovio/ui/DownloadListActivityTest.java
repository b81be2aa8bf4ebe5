/*
 * Tests the download queue from a song list through DownloadListActivity. A long press on a song
 * asks for confirmation, and the positive button adds a task; asking twice for the same song adds
 * nothing. Tasks are saved one after another on a download thread. The download list shows the
 * song in progress with a percent and empties once every task is done. Both saved files must have
 * the same length as the site's "tone.mp3".
 */
package com.prinovio.ui;

import static com.prinovio.AppHost.toast;
import static com.prinovio.AppHost.view;
import static com.prinovio.AppHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.example.songtastedemo.R;
import com.prinovio.AppHost;
import com.prinovio.standin.SiteStandIn;
import com.prinovio.utils.DownloadUtil;
import com.prinovio.view.XListView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadListActivityTest {
	private AppHost host;

	@After
	public void stop() {
		host.stop();
	}

	/**
	 * The song's list position is song + 1 because position 0 belongs to the XListView's pull
	 * header. After the dialog's positive button is clicked, the main looper is idled so the work
	 * it posted, such as the toast, has run.
	 */
	private static void askToDownload(XListView lv, int song) {
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, song + 1, 0);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void songsAreQueuedOnceSavedInTurnAndTheirPercentShown() throws Exception {
		host = new AppHost();
		SongListActivity list = AppHost.openCategory(host.start(), 0);
		view(list, R.id.iv_down_task).performClick();
		DownloadListActivity downloads = AppHost.follow(list, DownloadListActivity.class);
		ListView tasks = view(downloads, R.id.lv_download_list);

		XListView lv = view(list, R.id.lv_list);
		askToDownload(lv, 0);
		assertEquals("已添加进下载任务!", toast());
		askToDownload(lv, 1);
		// Song 0 is already queued, so this request adds nothing and the queue holds 2 tasks.
		askToDownload(lv, 0);
		assertEquals(2, DownloadUtil.getInstance(list).getTaskListSize());

		// The list is read again when the first song is in; the second is then on its way.
		waitUntil("the second song's percent", () -> tasks.getChildCount() == 1
				&& "夏夜微风".equals(((TextView) tasks.getChildAt(0).findViewById(R.id.tv_song_name)).getText().toString())
				&& ((TextView) tasks.getChildAt(0).findViewById(R.id.tv_percent)).getText().toString().matches("\\d+%"));
		// It leaves the queue on the download thread: a layout before the list is told so still
		// finds the row it knows of.
		long end = System.currentTimeMillis() + 15000;
		// Polls for up to 15 seconds, 5 ms at a time, until the second task leaves the queue.
		while (DownloadUtil.getInstance(list).getTaskListSize() == 1 && System.currentTimeMillis() < end) {
			AppHost.sleep(5);
		}
		// Growing the bottom edge by one pixel makes the layout pass really run; laying out with
		// the same bounds could be skipped.
		tasks.layout(tasks.getLeft(), tasks.getTop(), tasks.getRight(), tasks.getBottom() + 1);
		waitUntil("the saved songs", () -> tasks.getAdapter().getCount() == 0);

		// Saved files are named "<song id>-<song name>.mp3" in the app's download folder on
		// external storage.
		File dir = new File(Environment.getExternalStorageDirectory(), "com.prinovio.stmusic/download");
		long size = new File(SiteStandIn.defaultData().getParentFile(), "tone.mp3").length();
		assertEquals(size, new File(dir, "3001-晴天的约定.mp3").length());
		assertEquals(size, new File(dir, "3002-夏夜微风.mp3").length());
	}
}
