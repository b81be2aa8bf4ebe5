/*
 * Hosts four bottom tabs that each swap a fragment into the rl_content frame, tinted with a theme
 * color saved as a color resource ID under "color_config". onCreate reads that color, builds the
 * on and off tint lists, binds views and click listeners, creates the fragments, then clicks the
 * home tab so the first fragment is shown and highlighted. It also queues a version check that
 * shows a toast when the server reports a higher version code, and copies a stored IP into
 * Consts.IP. oldFagment is the state shared by onClick and switchFragment, naming the fragment now
 * on screen.
 */
package com.example.songtastedemo;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.http.ResponseInfo;
import com.prinovio.fragment.HomeFragment;
import com.prinovio.fragment.MineFragment;
import com.prinovio.fragment.RankFragment;
import com.prinovio.ui.SongListActivity;
import com.prinovio.utils.FragmentController;
import com.prinovio.utils.XHttpUtil;

public class MainActivity extends ActionBarActivity implements View.OnClickListener {
	/**
	 * sColorOn and sColorOff tint the selected and unselected tab icons; both are built once in
	 * onCreate.
	 */
	private ColorStateList sColorOn;
	private ColorStateList sColorOff;

	private MineFragment mineFragment;

	private HomeFragment homeFragment;
	private RankFragment rankFragment;
	private RankFragment chartFragment;
	private FragmentManager fragmentManager = getFragmentManager();
	/**
	 * The fragment currently shown; null until the first tab click, and passed back into
	 * switchFragment as the one to replace.
	 */
	private Fragment oldFagment;

	private FrameLayout mRlContent;
	private LinearLayout mRlBottomHome;
	private ImageView mIvHome;
	private TextView mTvHome;
	private LinearLayout mRlBottomMine1;
	private ImageView mIvMine1;
	private TextView mTvMine1;
	private LinearLayout mRlBottomMine2;
	private ImageView mIvMine2;
	private TextView mTvMine2;
	private LinearLayout mRlBottomMine3;
	private ImageView mIvMine3;
	private TextView mTvMine3;

	private Toolbar toolbar;
	/**
	 * A color resource ID, not a color value, so it is resolved with getResources().getColor
	 * wherever a color is needed.
	 */
	private int color_id;

	/**
	 * Relies on color_id, so it must run after onCreate has read the theme color; called earlier,
	 * color_id would still be 0.
	 */
	private void initializeColorStateLists(Context ctx) {
		sColorOn = ColorStateList.valueOf(ctx.getResources().getColor(color_id));
		sColorOff = ColorStateList.valueOf(ctx.getResources().getColor(R.color.item_color1));
	}

	private void assignViews() {

		mRlContent = (FrameLayout) findViewById(R.id.rl_content);
		mRlBottomHome = (LinearLayout) findViewById(R.id.rl_bottom_home);
		mIvHome = (ImageView) findViewById(R.id.iv_home);
		mTvHome = (TextView) findViewById(R.id.tv_home);
		mRlBottomMine1 = (LinearLayout) findViewById(R.id.rl_bottom_mine1);
		mIvMine1 = (ImageView) findViewById(R.id.iv_mine1);
		mTvMine1 = (TextView) findViewById(R.id.tv_mine1);
		mRlBottomMine2 = (LinearLayout) findViewById(R.id.rl_bottom_mine2);
		mIvMine2 = (ImageView) findViewById(R.id.iv_mine2);
		mTvMine2 = (TextView) findViewById(R.id.tv_mine2);
		mRlBottomMine3 = (LinearLayout) findViewById(R.id.rl_bottom_mine3);
		mIvMine3 = (ImageView) findViewById(R.id.iv_mine3);
		mTvMine3 = (TextView) findViewById(R.id.tv_mine3);
		// The status bar uses the darker variant stored as "color_dark", falling back to
		// R.color.red_dark when none is saved.
		SharedPreferences sp=getSharedPreferences("color_config", Context.MODE_PRIVATE);
		// Window.setStatusBarColor exists only from API 21, so older devices keep their default
		// status bar color.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
			int color_dark=sp.getInt("color_dark", R.color.red_dark);
			getWindow().setStatusBarColor(getResources().getColor(color_dark));
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_download) {
			// Passes "tab" = -2 to SongListActivity, and the pair of animations slides the new
			// screen in from the right.
			startActivity(new Intent(this, SongListActivity.class).putExtra("tab", -2));
			overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void initListener() {
		mRlBottomHome.setOnClickListener(this);
		mRlBottomMine1.setOnClickListener(this);
		mRlBottomMine2.setOnClickListener(this);
		mRlBottomMine3.setOnClickListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The flag is cleared before the version request is queued and set to true after it, once
		// Consts.IP has been updated.
		XHttpUtil.USE_IP_ACCESS = false;
		setContentView(R.layout.activity_main);
		SharedPreferences sp = getSharedPreferences("color_config", MODE_PRIVATE);
		// 设置主题颜色
		color_id = sp.getInt("color", R.color.red);
		initializeColorStateLists(this);
		assignViews();
		initListener();
		homeFragment = new HomeFragment();
		rankFragment = new RankFragment();
		chartFragment = new RankFragment();
		mineFragment = new MineFragment();
		// Runs onClick for the home tab, which highlights it and adds homeFragment; oldFagment is
		// still null at this point.
		mRlBottomHome.performClick();
		// 检查是否有新版本
		XHttpUtil.getInstance().getRequest("http://www.updates.example/update/version_code.html", new XHttpUtil.HttpCallBack() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo, int resultCode) {
				try {
					PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
					// The body is expected as "label:number". For example, with "version:12", s[1]
					// is "12", so the toast appears when the installed versionCode is below 12. A
					// body without ':' is ignored, and a non-numeric second part throws
					// NumberFormatException, which is caught below.
					String[] s = responseInfo.result.split(":");
					if (s.length >= 2) {
						int s_version_code = Integer.valueOf(s[1]);
						if (s_version_code > pi.versionCode) {
							Toast.makeText(MainActivity.this, "有新版本，请去www.updates.example下载！",
									Toast.LENGTH_LONG).show();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFail(String errorInfo, int resultCode) {

			}
		}, 0);
		{
			SharedPreferences sp_ip = getSharedPreferences("access_config", MODE_PRIVATE);
			String ip = sp_ip.getString("ip", "124.243.246.10");
			Consts.IP = ip;
			XHttpUtil.USE_IP_ACCESS = true;
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	/**
	 * Resets all four tabs to the off tint and black_333 text; selectButton calls it first so only
	 * one tab ends up highlighted.
	 */
	public void changestatus() {
		Drawable tabDrawable = ContextCompat.getDrawable(this, R.drawable.st_home2);
		DrawableCompat.setTintList(tabDrawable, sColorOff);
		mIvHome.setImageDrawable(tabDrawable);
		mTvHome.setTextColor(getResources().getColor(R.color.black_333));
		tabDrawable = ContextCompat.getDrawable(this, R.drawable.st_top);
		DrawableCompat.setTintList(tabDrawable, sColorOff);
		mIvMine1.setImageDrawable(tabDrawable);
		mTvMine1.setTextColor(getResources().getColor(R.color.black_333));
		tabDrawable = ContextCompat.getDrawable(this, R.drawable.st_chat);
		DrawableCompat.setTintList(tabDrawable, sColorOff);
		mIvMine2.setImageDrawable(tabDrawable);
		mTvMine2.setTextColor(getResources().getColor(R.color.black_333));
		tabDrawable = ContextCompat.getDrawable(this, R.drawable.st_mine);
		DrawableCompat.setTintList(tabDrawable, sColorOff);
		mIvMine3.setImageDrawable(tabDrawable);
		mTvMine3.setTextColor(getResources().getColor(R.color.black_333));
	}

	/**
	 * An ID outside the four tab IDs falls to default and leaves every tab in the off state.
	 */
	private void selectButton(int viewId) {
		changestatus();
		switch (viewId) {
			case R.id.rl_bottom_home: {
				Drawable tabDrawable = ContextCompat.getDrawable(this, R.drawable.st_home2);
				DrawableCompat.setTintList(tabDrawable, sColorOn);
				mIvHome.setImageDrawable(tabDrawable);
				mTvHome.setTextColor(getResources().getColor(color_id));
			}
			break;
			case R.id.rl_bottom_mine1: {
				Drawable tabDrawable = ContextCompat.getDrawable(this, R.drawable.st_top);
				DrawableCompat.setTintList(tabDrawable, sColorOn);
				mIvMine1.setImageDrawable(tabDrawable);
				mTvMine1.setTextColor(getResources().getColor(color_id));
			}
			break;
			case R.id.rl_bottom_mine2: {
				Drawable tabDrawable = ContextCompat.getDrawable(this, R.drawable.st_chat);
				DrawableCompat.setTintList(tabDrawable, sColorOn);
				mIvMine2.setImageDrawable(tabDrawable);
				mTvMine2.setTextColor(getResources().getColor(color_id));
			}
			break;
			case R.id.rl_bottom_mine3: {
				Drawable tabDrawable = ContextCompat.getDrawable(this, R.drawable.st_mine);
				DrawableCompat.setTintList(tabDrawable, sColorOn);
				mIvMine3.setImageDrawable(tabDrawable);
				mTvMine3.setTextColor(getResources().getColor(color_id));
			}
			break;
			default:
				break;
		}
	}

	public void switchFragment(Fragment newFragment, Fragment oldFragment) {
		// This is a reference comparison: tapping the tab already shown does nothing here, so the
		// fragment is not added again.
		if (newFragment != oldFragment) {
			FragmentController.getInstance().addFragment2Container(R.id.rl_content, fragmentManager, newFragment, oldFragment);
			// Recorded so the next switch knows which fragment to replace.
			oldFagment = newFragment;
		}
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Time of the last back press that showed the toast; it starts at 0, so the first press always
	 * shows it.
	 */
	private long mExitTime;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// For example, a press at 10000 ms shows the toast and stores 10000. A press at 11500
			// ms differs by 1500, which is not above 2000, so the activity finishes; a press at
			// 13000 ms would show the toast again and store the new time.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(MainActivity.this, "再按一次退出", Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				finish();
			}
			// Back is consumed in both branches, so the default back handling never runs for this
			// key.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		// rankFragment and chartFragment are two separate RankFragment instances, so the second
		// and third tabs each keep their own fragment.
		switch (v.getId()) {
			case R.id.rl_bottom_home:
				selectButton(R.id.rl_bottom_home);
				switchFragment(homeFragment, oldFagment);
				break;
			case R.id.rl_bottom_mine1:
				selectButton(R.id.rl_bottom_mine1);
				switchFragment(rankFragment, oldFagment);
				break;
			case R.id.rl_bottom_mine2:
				selectButton(R.id.rl_bottom_mine2);
				switchFragment(chartFragment, oldFagment);
				break;
			case R.id.rl_bottom_mine3:
				selectButton(R.id.rl_bottom_mine3);
				switchFragment(mineFragment, oldFagment);
				break;
		}
	}
}
