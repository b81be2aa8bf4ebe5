/*
 * Robolectric tests of the third bottom tab of MainActivity: login checks and a kept session, the
 * collection list, collecting the playing song, the colour theme and the server access settings.
 * Before each test start() builds a fresh AppHost, starts MainActivity and opens that tab, and
 * stop() tears the host down afterwards. Settings and the logged-in user live in SharedPreferences
 * ("user_info", "color_config", "access_config"), so a second activity started from the same host
 * is used to show what was kept. Answers that come from the site arrive off the main thread, so
 * those are awaited with waitUntil, while input checks are asserted at once.
 */
package com.prinovio.fragment;

import static com.prinovio.AppHost.rows;
import static com.prinovio.AppHost.toast;
import static com.prinovio.AppHost.view;
import static com.prinovio.AppHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.songtastedemo.MainActivity;
import com.example.songtastedemo.R;
import com.prinovio.AppHost;
import com.prinovio.ui.ChangeAccessActivity;
import com.prinovio.ui.SetColorsActivity;
import com.prinovio.ui.SongListActivity;
import com.prinovio.utils.XHttpUtil;
import com.prinovio.view.XListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MineFragmentTest {
	private AppHost host;
	private MainActivity main;

	@Before
	public void start() throws Exception {
		host = new AppHost();
		main = host.start();
		// The tab's page holds the login form and the settings buttons that every test looks up by
		// id, so it is opened before any test runs.
		view(main, R.id.rl_bottom_mine3).performClick();
	}

	@After
	public void stop() {
		host.stop();
	}

	/**
	 * Fills both fields and clicks login without waiting for anything. Each caller then checks the
	 * toast itself; tests that only need a logged-in user call AppHost.login instead.
	 */
	private void login(String email, String password) {
		((EditText) view(main, R.id.et_username)).setText(email);
		((EditText) view(main, R.id.et_password)).setText(password);
		view(main, R.id.btn_login).performClick();
	}

	@Test
	public void logInKeepTheUserAndLogOut() {
		// The checks run in this order: an empty field first, then the email format, then the
		// password length. "12345" has 5 characters and is refused for being shorter than 6. These
		// toasts appear straight away, so no wait is needed.
		login("", "secret1");
		assertEquals("用户名密码不能为空", toast());
		login("demo.example.com", "secret1");
		assertEquals("请输入正确的邮箱名", toast());
		login("demo@example.com", "12345");
		assertEquals("密码长度至少为6位", toast());
		// A well-formed but wrong password does reach the site, so the refusal toast arrives later
		// and is polled for, and the login form stays on screen.
		login("demo@example.com", "wrong12");
		waitUntil("the refusal", () -> "登录失败，请检查用户名或密码！".equals(toast()));
		assertEquals(View.VISIBLE, view(main, R.id.ll_login).getVisibility());

		AppHost.login(main, "demo@example.com", "secret1");
		assertEquals("小明", ((TextView) view(main, R.id.tv_name)).getText().toString());
		assertEquals(View.GONE, view(main, R.id.ll_login).getVisibility());

		// A second activity on the same host opens with the logout panel and the same name, which
		// shows the user was kept outside the first activity.
		MainActivity again = host.start();
		view(again, R.id.rl_bottom_mine3).performClick();
		assertEquals(View.VISIBLE, view(again, R.id.ll_logout).getVisibility());
		assertEquals("小明", ((TextView) view(again, R.id.tv_name)).getText().toString());

		view(again, R.id.btn_logout).performClick();
		assertEquals("已退出！", toast());
		assertEquals(View.VISIBLE, view(again, R.id.ll_login).getVisibility());

		// The password holds &, +, a space and #, characters that carry meaning in URL-encoded
		// forms. The login still succeeds and shows the second account's name.
		AppHost.login(again, "amp@example.com", "a&b+c 1#");
		assertEquals("小刚", ((TextView) view(again, R.id.tv_name)).getText().toString());
	}

	@Test
	public void aLoginLeftWhileItRunsKeepsTheUser() {
		// The activity is destroyed while the login request is still running. The uid still lands
		// in "user_info", so the answer is not lost with the screen.
		login("demo@example.com", "secret1");
		AppHost.destroy(main);
		SharedPreferences user = host.app.getSharedPreferences("user_info", Context.MODE_PRIVATE);
		waitUntil("the user kept", () -> "8817655".equals(user.getString("uid", null)));
	}

	@Test
	public void myCollectionPagesTwentyAtATime() {
		AppHost.login(main, "demo@example.com", "secret1");
		view(main, R.id.btn_get_collection).performClick();
		SongListActivity list = AppHost.follow(main, SongListActivity.class);
		XListView lv = view(list, R.id.lv_list);
		waitUntil("the collection", () -> rows(lv) == 20);
		assertEquals("我的收藏", ((TextView) view(list, R.id.tv_title)).getText().toString());

		ListAdapter adapter = lv.getAdapter();
		// The footer is the adapter's last view; the XListView adds it after the song rows.
		View footer = adapter.getView(adapter.getCount() - 1, null, lv);
		assertEquals(View.VISIBLE, footer.getVisibility());
		footer.performClick();
		waitUntil("the last page", () -> rows(lv) == 23);
		assertEquals(View.GONE, footer.getVisibility());
	}

	@Test
	public void collectingThePlayingSongToggles() {
		// Without a login the collect button only shows a toast. After a login the same button
		// adds the song and then removes it, and the toast for each site answer is awaited.
		SongListActivity list = AppHost.openCategory(main, 0);
		AppHost.play(list, 0);
		view(list, R.id.iv_collection).performClick();
		assertEquals("请登录后再操作！", toast());

		AppHost.login(main, "empty@example.com", "secret2");
		view(list, R.id.iv_collection).performClick();
		waitUntil("the song collected", () -> "已加入收藏！".equals(toast()));
		view(list, R.id.iv_collection).performClick();
		waitUntil("the song dropped", () -> "已取消收藏！".equals(toast()));
	}

	@Test
	public void aChosenColourColoursTheScreensOpenedAfter() {
		// The colour list has 13 entries. Choosing position 4 stores blue's colour and dark-colour
		// resource ids and its name in "color_config". The toast says the change takes effect
		// after a restart, so the colours are checked on a newly started activity and on a song
		// list opened from it.
		view(main, R.id.btn_set_color).performClick();
		SetColorsActivity colors = AppHost.follow(main, SetColorsActivity.class);
		ListView lv = view(colors, R.id.lv_colors);
		assertEquals(13, lv.getAdapter().getCount());
		shadowOf(lv).performItemClick(4);
		assertEquals("颜色设置成功，重启应用生效！", toast());
		SharedPreferences sp = main.getSharedPreferences("color_config", Context.MODE_PRIVATE);
		assertEquals(R.color.blue, sp.getInt("color", 0));
		assertEquals(R.color.blue_dark, sp.getInt("color_dark", 0));
		assertEquals("blue", sp.getString("color_name", null));

		MainActivity again = host.start();
		int blue = main.getResources().getColor(R.color.blue);
		assertEquals(blue, ((TextView) view(again, R.id.tv_home)).getCurrentTextColor());
		assertEquals(main.getResources().getColor(R.color.blue_dark), again.getWindow().getStatusBarColor());
		SongListActivity list = AppHost.openCategory(again, 1);
		assertEquals(blue, ((ColorDrawable) view(list, R.id.rl_custom).getBackground()).getColor());
		assertEquals(R.drawable.play_bg_blue, shadowOf(view(list, R.id.rl_play).getBackground()).getCreatedFromResId());
		SeekBar progress = view(list, R.id.sb_progress);
		assertEquals(R.drawable.seekbar_blue, shadowOf(progress.getProgressDrawable()).getCreatedFromResId());
	}

	@Test
	public void serverAccessTogglesSavesAndResets() {
		// The button first reads as the "turn IP access off" action, which means IP access starts
		// on. One click switches it off in both the preference and the static
		// XHttpUtil.USE_IP_ACCESS.
		view(main, R.id.btn_change_access).performClick();
		ChangeAccessActivity access = AppHost.follow(main, ChangeAccessActivity.class);
		SharedPreferences sp = main.getSharedPreferences("access_config", Context.MODE_PRIVATE);
		Button toggle = view(access, R.id.btn_open_id_access);
		EditText ip = view(access, R.id.et_ip);
		assertEquals("关闭IP访问", toggle.getText().toString());
		toggle.performClick();
		assertEquals("打开IP访问", toggle.getText().toString());
		assertFalse(sp.getBoolean("open_ip_access", true));
		assertFalse(XHttpUtil.USE_IP_ACCESS);

		// An empty address is refused. Reset then stores whatever the field shows as the saved
		// "ip".
		ip.setText("");
		view(access, R.id.btn_save_ip).performClick();
		assertEquals("请输入正确ip地址！", toast());
		view(access, R.id.btn_reset_ip).performClick();
		assertEquals("恢复成功！", toast());
		assertEquals(ip.getText().toString(), sp.getString("ip", null));
		// Nothing listens there: the weeks below can only come through the site's name.
		ip.setText("127.0.0.1:1");
		view(access, R.id.btn_save_ip).performClick();
		assertEquals("保存成功！", toast());
		assertEquals("127.0.0.1:1", sp.getString("ip", null));

		MainActivity again = host.start();
		view(again, R.id.rl_bottom_mine1).performClick();
		// With only the first tab opened, the list under the content container's second child is
		// the one that fills with three week rows.
		ListView weeks = (ListView) ((ViewGroup) view(again, R.id.rl_content)).getChildAt(1).findViewById(R.id.lv_list);
		waitUntil("the weeks", () -> rows(weeks) == 3);

		// Clicking again turns IP access back on in both places, so later tests see the flag
		// switched back on.
		toggle.performClick();
		assertEquals("关闭IP访问", toggle.getText().toString());
		assertTrue(sp.getBoolean("open_ip_access", false));
		assertTrue(XHttpUtil.USE_IP_ACCESS);
	}
}
