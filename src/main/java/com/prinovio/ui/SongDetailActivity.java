/*
 * Shows one song's details by fetching its web page and scraping it with Jsoup. onCreate themes
 * the status bar and header from "color_config" the same way as the color screen, binds the views,
 * then calls loadData with the "song_id" extra. The request callback parses the page into the
 * String fields and commentInfos, and setData2 copies them into the views on the UI thread and
 * adds one inflated row per comment. A loading dialog is shown before the request and dismissed
 * after success, after a parse exception or on failure.
 */
package com.prinovio.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.example.songtastedemo.Consts;
import com.example.songtastedemo.R;
import com.lidroid.xutils.http.ResponseInfo;
import com.prinovio.bean.CommentInfo;
import com.prinovio.utils.LoadingDialogUtil;
import com.prinovio.utils.XHttpUtil;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SongDetailActivity extends ActionBarActivity implements
		View.OnClickListener {

	private ImageView mIvIcon;
	private TextView mTvName;
	private TextView mTvTuijianWords;
	private TextView mTvTime;
	private TextView mTvHotCount;
	private TextView mTvGoodCount;
	private RelativeLayout mRlPlay;
	private LinearLayout mLlContent;
	private View tv_tj;
	private View tv_cm;

	private Dialog loadingDialog;

	/**
	 * These fields are written by the request callback and read only inside setData2's Runnable;
	 * any the page lacks stay null.
	 */
	private String name_text;
	private String icon_url;
	private String hot_text;
	private String tuijian_text;
	private String good_text;
	private String date_text;
	private ArrayList<CommentInfo> commentInfos;

	private void assignViews() {
		mLlContent = (LinearLayout) findViewById(R.id.ll_content);
		mRlPlay = (RelativeLayout) findViewById(R.id.rl_play);
		mIvIcon = (ImageView) findViewById(R.id.iv_icon);
		mTvName = (TextView) findViewById(R.id.tv_name);
		mTvHotCount = (TextView) findViewById(R.id.tv_hot_count);
		mTvGoodCount = (TextView) findViewById(R.id.tv_good_count);
		mTvTime = (TextView) findViewById(R.id.tv_time);
		mTvTuijianWords = (TextView) findViewById(R.id.tv_tuijian_words);
		tv_tj = findViewById(R.id.tv_tj);
		tv_cm = findViewById(R.id.tv_cm);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_song_detail);

		String song_name = getIntent().getStringExtra("song_name");
		// If the extra is missing, song_id is null and string concatenation puts "null" into the
		// request path.
		String song_id = getIntent().getStringExtra("song_id");
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(song_name);

		SharedPreferences sp = getSharedPreferences("color_config",
				Context.MODE_PRIVATE);
		// 5.0以上系统才可以修改状态栏颜色
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			int color_dark = sp.getInt("color_dark", R.color.red_dark);
			getWindow().setStatusBarColor(getResources().getColor(color_dark));
		}
		// 把自定义的对应颜色的view的颜色换成主体颜色
		View bg = findViewById(R.id.rl_custom);
		int color = sp.getInt("color", R.color.red);
		bg.setBackgroundColor(getResources().getColor(color));

		// 返回
		findViewById(R.id.iv_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});

		// Views are bound before loadData because the response handling and setData2 use them.
		assignViews();
		// 加载数据
		loadData(song_id);
	}

	/**
	 * 加载数据
	 */
	private void loadData(String song_id) {
		// 加载动画
		loadingDialog = LoadingDialogUtil.createLoadingDialog(this);
		loadingDialog.show();
		XHttpUtil.getInstance().getRequest("http://" + Consts.getUrl(getSharedPreferences("access_config", Context.MODE_PRIVATE).getBoolean("open_ip_access", true))+"/song/" + song_id + "/",
				new XHttpUtil.HttpCallBack() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo,
							int resultCode) {
						Document doc = Jsoup
								.parse(responseInfo.result);
						try {
							// If the activity is already finishing, nothing is parsed or shown.
							if (!isFinishing()) {
								Elements icon = doc.getElementsByClass("icon");
								for (Element ic : icon) {
									Log.i("TRK", "src is " + ic.attr("src"));
								}
								// The second element with class "icon" supplies the cover; with
								// fewer than two, icon_url stays null.
								if (icon.size() > 1) {
									icon_url = icon.get(1).attr("src");
								}

								Elements cmt_cont = doc
										.getElementsByClass("cmt_cont");
								if (cmt_cont.size() > 0) {
									Log.i("TRK",
											"cmt_cont is "
													+ cmt_cont.get(0).text());
									tuijian_text = cmt_cont.get(0).text();
									// View changes go through runOnUiThread so they run on the UI
									// thread whichever thread delivers the callback.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											tv_tj.setVisibility(View.VISIBLE);
										}
									});
								}
								Elements cons = doc
										.getElementsByClass("underline");
								// The loop overwrites name_text each time, so the last "underline"
								// element wins; with three matches the third one's text is kept.
								for (Element un : cons) {
									Log.i("TRK", "un text is " + un.text());
									name_text = un.text();
								}

								// 热度和推荐把
								Elements table = doc.getElementsByTag("table");
								if (table.size() > 0) {
									Elements bs = table.get(0).getElementsByTag("b");
									for (Element b : bs) {
										Log.i("TRK", "b text is " + b.text());
									}
									// In the first table, the first <b> holds the heat count and
									// the second the number of listeners who like the song; both
									// are set only when at least two exist.
									if (bs.size() > 1) {
										hot_text = bs.get(0).text();
										good_text = bs.get(1).text();
									}
								}

								// 第一次推荐日期
								Elements date = doc
										.getElementsByClass("date");
								if (date.size() > 0) {
									Log.i("TRK", "date is "+date.get(0).text());
									date_text = date.get(0).text();
								}
								
								Elements cmt_list = doc.getElementsByClass("cmt_list");
								if (cmt_list.size() > 0) {
									Log.i("TRK","cmt_list is "+cmt_list.get(0).data());
									// scripts评论
									Elements script = cmt_list.get(0).getElementsByTag("script");
									if (script.size() > 0) {
										Log.i("TRK","script is "+script.get(0).data());
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												tv_cm.setVisibility(View.VISIBLE);
											}
										});
										
										// The comment data sits in a script; splitting on "SWM"
										// leaves the text before the first marker in arr[0], so
										// the loop starts at 1. Each piece splits on "," with
										// quotes around it, and fields 1 to 4 are icon, name, date
										// and content. A piece such as
										// 0","p.jpg","Ann","d1","hi&nbsp;there becomes icon p.jpg,
										// name Ann, date d1 and content "hi there".
										String[] arr = script.get(0).data()
												.split("SWM");
										// commentInfos is created only when a script is found;
										// otherwise it keeps its earlier value, which is null on a
										// first load, and setData2 adds no rows.
										commentInfos = new ArrayList<CommentInfo>();

										for (int i = 1; i < arr.length; i++) {
											String[] fields = arr[i]
													.split("\",\"");
											// A piece with fewer than five fields is not a
											// comment and is passed over.
											if (fields.length < 5)
												continue;
											CommentInfo commentInfo = new CommentInfo();
											commentInfo.icon = fields[1];
											commentInfo.name = fields[2];
											commentInfo.date = fields[3];
											commentInfo.content = fields[4].replaceAll("&nbsp;", " ");
											commentInfos.add(commentInfo);
										}
									}
								}
								
								// setData2 runs only after every field has been parsed, and the
								// dialog is dismissed and cleared after it, so a later dismiss
								// sees null and does nothing.
								setData2();
								// 让加载动画消失
								if (loadingDialog != null) {
									loadingDialog.dismiss();
									loadingDialog = null;
								}
							}
						} catch (Exception e) {
							// Any other parse error closes the dialog without calling setData2.
							e.printStackTrace();
							// 让加载动画消失
							if (loadingDialog != null) {
								loadingDialog.dismiss();
								loadingDialog = null;
							}
						}
					}

					@Override
					public void onFail(String errorInfo, int resultCode) {
						// 让加载动画消失
						if (loadingDialog != null) {
							loadingDialog.dismiss();
							loadingDialog = null;
						}
					}
				}, 0);
	}
	
	private void setData2(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Null fields print as "null" in the concatenated labels, so a missing date shows
				// as "null 第一次推荐".
				if(!isFinishing()){
					mTvName.setText(name_text);
					// 推荐感言
					mTvTuijianWords.setText(tuijian_text);
					Glide.with(SongDetailActivity.this).load(icon_url).centerCrop().into(mIvIcon);
					
					// 日期
					mTvTime.setText(date_text+" 第一次推荐");
					// 热度
					mTvHotCount.setText("热度 " + hot_text);
					// 人认为好听
					mTvGoodCount.setText(good_text + " 人认为非常好听");
					// 评论列表
					if (commentInfos != null) {
						// Each call appends rows to mLlContent without clearing it, so calling
						// setData2 twice would list every comment twice.
						for (CommentInfo info : commentInfos) {
							View view = View.inflate(SongDetailActivity.this, R.layout.item_comment_list, null);
							// These locals shadow the header fields of the same names; they refer
							// to the views inside this row.
							ImageView mIvIcon = (ImageView) view.findViewById(R.id.iv_icon);
							TextView mTvName = (TextView) view.findViewById(R.id.tv_name);
							TextView mTvDate = (TextView) view.findViewById(R.id.tv_date);
							TextView mTvContent = (TextView) view.findViewById(R.id.tv_content);
							mTvName.setText(info.name);
							mTvDate.setText(info.date);
							mTvContent.setText(info.content);
							// The avatar URL is a fixed image base path followed by the comment's
							// icon field.
							Glide.with(SongDetailActivity.this).load("http://image.prinovio.com/images/usericon/s/"+ info.icon)
									.centerCrop().into(mIvIcon);
							mLlContent.addView(view);
						}
					}
				}
			}
		});
	}

	/**
	 * Parses raw page HTML by splitting on literal markup instead of using Jsoup. The number of
	 * pieces left by splitting on the avatar path picks the layout: four pieces means a "underline
	 * gray" name link followed by recommendation words, three means a plain "underline" link and a
	 * placeholder text; any other count leaves the header unchanged.
	 */
	private void setData(String data) {
		String[] arr = data
				.split("http://image.prinovio.com/images/usericon");
		int index;
		if (arr.length == 4) {
			// substring(0, index - 1) keeps the avatar path up to " class" and drops the one
			// character just before it.
			index = arr[1].indexOf(" class");
			Log.i("TRK",
					"http://image.prinovio.com/images/usericon"
							+ arr[1].substring(0, index - 1));
			Glide.with(this)
					.load("http://image.prinovio.com/images/usericon"
							+ arr[1].substring(0, index - 1)).centerCrop()
					.into(mIvIcon);
			arr = data.split("class=\"underline gray\">");
			index = arr[1].indexOf("</a>");
			Log.i("TRK", arr[1].substring(0, index));
			mTvName.setText(arr[1].substring(0, index));

			int index2 = arr[1].indexOf("</div>");
			String r = arr[1].substring(index + 11, index2);
			mTvTuijianWords.setText("推荐感言:\n"
					+ r.replace("<br />", "\n").replace("</a>", "")
							.replace("\t", ""));
			Log.i("TRK", r.replace("<br />", "\n"));
		}
		else if (arr.length == 3) {
			index = arr[1].indexOf(" class");
			Log.i("TRK",
					"http://image.prinovio.com/images/usericon"
							+ arr[1].substring(0, index - 1));
			Glide.with(this)
					.load("http://image.prinovio.com/images/usericon"
							+ arr[1].substring(0, index - 1)).centerCrop()
					.into(mIvIcon);
			arr = data.split("class=\"underline\">");
			index = arr[1].indexOf("</a>");
			Log.i("TRK", arr[1].substring(0, index));
			mTvName.setText(arr[1].substring(0, index));
			mTvTuijianWords.setText("暂无推荐感言");
		}

		// Each arr[1] access below throws ArrayIndexOutOfBoundsException if its marker is absent
		// from the page.
		arr = data.split("<span class=\"date\">");
		index = arr[1].indexOf("</span>");
		mTvTime.setText(arr[1].substring(0, index) + " 第一次推荐");
		Log.i("TRK", arr[1].substring(0, index));

		arr = data.split("热度 <b>");
		index = arr[1].indexOf("</b>");
		mTvHotCount.setText("热度 " + arr[1].substring(0, index));

		// After splitting on "热度 <b>", arr[1] starts with the heat value, so the next "<b>" opens
		// the liked count; index + 3 skips that tag.
		index = arr[1].indexOf("<b>");
		int index2 = arr[1].indexOf("</b> 人认为非常好听");
		mTvGoodCount.setText(arr[1].substring(index + 3, index2) + " 人认为非常好听");

		arr = data.split("SWM");
		ArrayList<CommentInfo> commentInfos = new ArrayList<CommentInfo>();

		for (int i = 1; i < arr.length; i++) {
			// There is no field-count check here, so a piece with fewer than five fields throws.
			String[] fields = arr[i].split("\",\"");
			CommentInfo commentInfo = new CommentInfo();
			commentInfo.icon = fields[1];
			commentInfo.name = fields[2];
			commentInfo.date = fields[3];
			commentInfo.content = fields[4];
			commentInfos.add(commentInfo);
		}
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}

	@Override
	public void onBackPressed() {
		// The slide animation is set after super.onBackPressed so it applies to this finish.
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_from_left,
				R.anim.slide_out_from_right);
	}
}
