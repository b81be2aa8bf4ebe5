/*
 * Tests that DownloadUtil works through its queue in order even when tasks fail. Three tasks are
 * queued: a song the site cannot give, a song whose file is gone, and one that succeeds. The
 * listener records every song that reports schedule -2, and all three must report it in the order
 * they were queued. The first task must leave no file behind, and the last file must match the
 * length of the site's "tone.mp3".
 */
package com.prinovio.utils;

import static com.prinovio.AppHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Environment;

import com.prinovio.AppHost;
import com.prinovio.bean.TaskInfo;
import com.prinovio.standin.SiteStandIn;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadUtilTest {
	private AppHost host;

	@After
	public void stop() {
		host.stop();
	}

	/**
	 * Builds a task whose file is "<id>-<name>.mp3" in the download folder on external storage,
	 * creating that folder if needed.
	 */
	private static TaskInfo task(String id, String name) {
		TaskInfo info = new TaskInfo();
		info.song_id = id;
		info.song_name = name;
		File dir = new File(Environment.getExternalStorageDirectory(), "com.prinovio.stmusic/download");
		dir.mkdirs();
		info.file = new File(dir, id + "-" + name + ".mp3");
		return info;
	}

	@Test
	public void aSongTheSiteCannotGiveOrWhoseFileIsGoneLeavesTheQueueAndTheNextStarts() throws Exception {
		host = new AppHost();
		host.start();
		DownloadUtil downloads = DownloadUtil.getInstance(host.app);
		List<String> left = Collections.synchronizedList(new ArrayList<>());
		// Schedule -2 is the value a task reports as it leaves the queue; the successful task
		// reports it too. The list is synchronized because the listener runs on the download
		// thread.
		downloads.registDownloadListener((songId, schedule) -> {
			if (schedule == -2) {
				left.add(songId);
			}
		});
		TaskInfo unavailable = task("3008", "旧时光");
		TaskInfo gone = task("3034", "鸿雁");
		TaskInfo next = task("3001", "晴天的约定");
		downloads.addTask(unavailable);
		downloads.addTask(gone);
		downloads.addTask(next);

		// The queue is empty only after all three tasks have been handled one after another, so
		// the order of the recorded ids can then be checked.
		waitUntil("the queue to run out", () -> downloads.getTaskListSize() == 0);
		assertEquals(List.of("3008", "3034", "3001"), left);
		assertFalse(unavailable.file.exists());
		assertEquals(new File(SiteStandIn.defaultData().getParentFile(), "tone.mp3").length(), next.file.length());
	}
}
