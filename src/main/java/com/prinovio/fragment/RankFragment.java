/*
 * Shows a list of chart entries taken from an HTML page. onCreateView builds the list and calls
 * requestRankData. Its callback cuts the page down to one script block, pulls one string per line
 * into rankInfos with a regex, then hands that list to RankAdapter through setData. rankInfos is
 * the shared state: a row click reads one entry to open RankActivity, and onHiddenChanged
 * refetches while it is null or empty. Each request shows a loading dialog that is closed on both
 * success and failure.
 */
package com.prinovio.fragment;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.example.songtastedemo.Consts;
import com.example.songtastedemo.R;
import com.lidroid.xutils.http.ResponseInfo;
import com.prinovio.adapter.RankAdapter;
import com.prinovio.ui.RankActivity;
import com.prinovio.utils.LoadingDialogUtil;
import com.prinovio.utils.XHttpUtil;
import com.prinovio.view.XListView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RankFragment extends Fragment {

	private XListView lv_list;
	/**
	 * Parsed entries; null until a response containing the expected markers arrives, and read by
	 * row clicks and by onHiddenChanged.
	 */
	private ArrayList<String> rankInfos;
	
	private Context mContext;
	/**
	 * Dialog for the request in flight; it is set to null once dismissed so that later checks see
	 * that nothing is showing.
	 */
	private Dialog loadingDialog;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = View.inflate(getActivity(), R.layout.fragment_rank, null);
		mContext = getActivity();
		
		SharedPreferences sp = mContext.getSharedPreferences("color_config", Context.MODE_PRIVATE);
		View rl_custom = view.findViewById(R.id.rl_custom);
		// The preference holds a color resource id, not an ARGB value, which is why the default is
		// R.color.red and getColor resolves it before use.
		int color = sp.getInt("color", R.color.red);
		rl_custom.setBackgroundColor(getResources().getColor(color));
		
		lv_list = (XListView) view.findViewById(R.id.lv_list);
		// Both pull gestures are off, because the list is filled in one go per request rather than
		// paged.
		lv_list.setPullRefreshEnable(false);
		lv_list.setPullLoadEnable(false);

		lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// List positions are one ahead of rankInfos indices, so row 1 opens rankInfos[0],
				// and that string is passed on as the week_id extra.
				startActivity(new Intent(mContext, RankActivity.class).putExtra("week_id", rankInfos.get(position - 1)));
				getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left);
			}
		});
		
		requestRankData();
		
		return view;
	}

	/**
	 * 请求数据
	 */
	private void requestRankData() {
		loadingDialog = LoadingDialogUtil.createLoadingDialog(mContext);
		loadingDialog.show();

		// The host comes from Consts.getUrl, using the open_ip_access flag that
		// ChangeAccessActivity toggles; both places read it with a default of true.
		XHttpUtil.getInstance().getRequest("http://"+ Consts.getUrl(mContext.getSharedPreferences("access_config", Context.MODE_PRIVATE).getBoolean("open_ip_access", true))+"/music/chart", 
				new XHttpUtil.HttpCallBack() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo, int resultCode) {
						// The page is cut in three steps: after the first marker text, then after
						// the next <script>, then up to </script>. If either of the first two
						// splits yields one piece, rankInfos and the list stay as they were.
						String [] arr = responseInfo.result.split("周列表");

						if(arr.length > 1){
							arr = arr[1].split("<script>");

							if(arr.length > 1){
								
								String data = arr[1].split("</script>")[0];
								
								rankInfos = new ArrayList<>();
								
								// Because . does not cross line ends and .* is greedy, each match
								// runs within one line from its first quote to its last "," pair,
								// so a line ["w1","2014"] yields w1.
								String regex = "\"(.*)\",\"";
								Pattern pattern = Pattern.compile(regex);
								Matcher matcher = pattern.matcher(data);
								while(matcher.find()){
									rankInfos.add(matcher.group(1).trim());
								}
								
								// A page that has the markers but no matches leaves an empty list
								// and no adapter, and onHiddenChanged treats that as a reason to
								// fetch again.
								if(rankInfos.size() > 0){
									setData();
								}
							}
						}
						// Runs whether or not parsing found anything, so the dialog closes on
						// every successful response.
						if(loadingDialog != null){
							loadingDialog.dismiss();
							loadingDialog = null;
						}
					}

					@Override
					public void onFail(String errorInfo, int resultCode) {
						// A failure only closes the dialog; rankInfos keeps its old value, so a
						// null list is requested again the next time the fragment is shown.
						if(loadingDialog != null){
							loadingDialog.dismiss();
							loadingDialog = null;
						}
					}
				}, 0);
	}
	
	private void setData(){
		// Each successful parse sets a new adapter, replacing whatever the list showed before.
		RankAdapter rankAdapter = new RankAdapter(mContext, rankInfos);
		lv_list.setAdapter(rankAdapter);
	}

	/**
	 * fragment显示和隐藏回调
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if(!hidden){
			// Refetches only when the fragment becomes visible and nothing usable has been parsed;
			// a filled list is kept as it is.
			if((rankInfos == null || rankInfos.size() == 0)){ 
				requestRankData();
			}
		}
	}
	
}
