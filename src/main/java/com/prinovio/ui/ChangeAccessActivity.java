/*
 * Lets the user turn an IP access flag on or off and edit a stored IP string, both kept in the
 * access_config preferences. onCreate loads the flag and IP into the screen and themes it from
 * color_config. onClick handles three buttons: the toggle writes the flag both to preferences and
 * to the static XHttpUtil.USE_IP_ACCESS, while save and reset write only the IP string.
 */
package com.prinovio.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.example.songtastedemo.R;
import com.prinovio.utils.XHttpUtil;

public class ChangeAccessActivity extends ActionBarActivity implements View.OnClickListener{
	
	private EditText et_ip;
	private Button btn_open_ip;
	
	/**
	 * Copy of the stored flag, updated by each toggle so that the next click knows which way to
	 * switch.
	 */
	private boolean open_ip_access;
	private SharedPreferences sp_access;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_access);
		
		sp_access = getSharedPreferences("access_config", Context.MODE_PRIVATE);
		
		SharedPreferences sp = getSharedPreferences("color_config", Context.MODE_PRIVATE);
		// setStatusBarColor exists only from API 21, so older devices keep their default status
		// bar color.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Like color below, this preference holds a color resource id that getColor resolves.
			int color_dark = sp.getInt("color_dark", R.color.red_dark);
			getWindow().setStatusBarColor(getResources().getColor(color_dark));
		}
		
		View rl_custom = findViewById(R.id.rl_custom);
		int color = sp.getInt("color", R.color.red);
		rl_custom.setBackgroundColor(getResources().getColor(color));
		
		findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		et_ip = (EditText) findViewById(R.id.et_ip);
		// Shows the saved IP, or the built-in default literal that the reset button also writes.
		et_ip.setText(sp_access.getString("ip", "203.0.113.10"));
		
		btn_open_ip = (Button) findViewById(R.id.btn_open_id_access);
		btn_open_ip.setOnClickListener(this);
		
		// The default of true matches the one RankFragment uses when it builds its request URL.
		open_ip_access = sp_access.getBoolean("open_ip_access", true);
		if(open_ip_access){
			btn_open_ip.setText("关闭IP访问");
		}else{
			btn_open_ip.setText("打开IP访问");
		}
		
		findViewById(R.id.btn_save_ip).setOnClickListener(this);
		findViewById(R.id.btn_reset_ip).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_open_id_access:
			if(open_ip_access){
				// commit writes synchronously before the label changes; XHttpUtil.USE_IP_ACCESS is
				// set only by this toggle, not when the screen opens.
				sp_access.edit().putBoolean("open_ip_access", false).commit();
				open_ip_access = false;
				XHttpUtil.USE_IP_ACCESS = false;
				btn_open_ip.setText("打开IP访问");
			}else{
				sp_access.edit().putBoolean("open_ip_access", true).commit();
				open_ip_access = true;
				XHttpUtil.USE_IP_ACCESS = true;
				btn_open_ip.setText("关闭IP访问");
			}
			break;
		case R.id.btn_save_ip:
			
			String ip = et_ip.getText().toString();
			// Only an empty field is rejected; any other text, including spaces alone, is stored
			// exactly as typed.
			if(ip == null || "".equals(ip)){
				Toast.makeText(ChangeAccessActivity.this, "请输入正确ip地址！", Toast.LENGTH_SHORT).show();
			}else{
				sp_access.edit().putString("ip", ip).commit();
				Toast.makeText(ChangeAccessActivity.this, "保存成功！", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.btn_reset_ip:
			// Writes the default literal back and puts it in the field too, so the screen and the
			// preference agree.
			sp_access.edit().putString("ip", "203.0.113.10").commit();
			et_ip.setText("203.0.113.10");
			Toast.makeText(ChangeAccessActivity.this, "恢复成功！", Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
	}
	
	
}
