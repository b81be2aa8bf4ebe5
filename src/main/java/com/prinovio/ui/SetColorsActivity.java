/*
 * Lets the user pick a theme color from a list and saves it in the "color_config" preferences. On
 * create it reads the saved values to tint the status bar (Android 5.0 and up) and the header
 * view, then fills the list from ColorsAdapter. A tap stores that row's color, dark color and
 * name; the toast says they take effect after a restart.
 */
package com.prinovio.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.example.songtastedemo.R;
import com.prinovio.adapter.ColorsAdapter;

public class SetColorsActivity extends ActionBarActivity {

	private ListView lv_colors;
	private ColorsAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_colors);

		SharedPreferences sp = getSharedPreferences("color_config",
				Context.MODE_PRIVATE);
		// 5.0以上系统才可以修改状态栏颜色
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Stored values are color resource ids, not ARGB values, so they pass through
			// getResources().getColor; until a color is saved, the red pair is the default.
			int color_dark = sp.getInt("color_dark", R.color.red_dark);
			// 让状态栏颜色和主题一致
			getWindow().setStatusBarColor(getResources().getColor(color_dark));
		}
		// 把自定义的对应颜色的view的颜色换成主体颜色
		View bg = findViewById(R.id.rl_custom);
		int color = sp.getInt("color", R.color.red);
		bg.setBackgroundColor(getResources().getColor(color));

		// 标题栏
		findViewById(R.id.iv_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});

		lv_colors = (ListView) findViewById(R.id.lv_colors);

		// 数据填充
		setData();
	}

	/**
	 * 数据填充
	 */
	private void setData() {
		// 设置颜色
		adapter = new ColorsAdapter(this);
		lv_colors.setAdapter(adapter);
		// 各种颜色的选择项
		lv_colors.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 把颜色设置成对应的颜色
				SharedPreferences sp = getSharedPreferences("color_config",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = sp.edit();
				// All three keys are written from the same position, so the color, its dark
				// variant and its name stay matched; commit writes them before the toast is shown.
				edit.putInt("color", adapter.getColorId(position));
				edit.putInt("color_dark", adapter.getColorDarkId(position));
				edit.putString("color_name", adapter.getColorName(position));
				edit.commit();
				Toast.makeText(SetColorsActivity.this,
						"颜色设置成功，重启应用生效！", Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// The transition is set after super.onBackPressed so the left-slide animation replaces the
		// default one for this finish.
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_from_left,
				R.anim.slide_out_from_right);
	}

}
