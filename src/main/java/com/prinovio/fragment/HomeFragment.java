/*
 * Shows a fixed set of music categories in a three-column staggered grid and opens a song list or
 * the search screen when one is tapped. onCreateView inflates the layout, then initDataAndView
 * parses the embedded category text into cInfos, passes that list to the card adapter and installs
 * a click handler that reads the same list by position. A placeholder entry is added ahead of the
 * parsed ones, so the tapped position can be sent on unchanged as the "tab" extra. The header
 * background colour comes from the "color_config" preferences, which MineFragment also reads.
 */
package com.prinovio.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.example.songtastedemo.R;
import com.prinovio.adapter.SimpleRecyclerCardAdapter;
import com.prinovio.bean.CategoryInfo;
import com.prinovio.ui.SearchActivity;
import com.prinovio.ui.SongListActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class HomeFragment extends Fragment implements View.OnClickListener {

    /**
     * Set to the host activity in onCreateView and used for intents and preferences; it is null
     * until then.
     */
    private Context mContext;
    private List<String> mDatas = null;

    private RecyclerView rv_type_list;

    private SimpleRecyclerCardAdapter mSimpleRecyclerAdapter;

    /**
     * Categories in display order, given by reference to the adapter and indexed by the item click
     * handler, so a position means the same entry in both; index 0 is the placeholder.
     */
    private ArrayList<CategoryInfo> cInfos;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the layout is not attached to container here and the
        // fragment returns it itself.
        View view = View.inflate(getActivity(), R.layout.fragment_home, null);
        rv_type_list = (RecyclerView) view.findViewById(R.id.rv_type_list);
        mContext = getActivity();
        view.findViewById(R.id.iv_native_list).setOnClickListener(this);
        // Must come after rv_type_list is looked up, because initDataAndView sets the adapter and
        // layout manager on it.
        initDataAndView();

        SharedPreferences sp = mContext.getSharedPreferences("color_config",
                Context.MODE_PRIVATE);
        View bg = view.findViewById(R.id.rl_custom);

        // The stored int is used as a colour resource id and passed to getColor, not used as a
        // colour value; when nothing is stored it falls back to the red resource.
        final int color = sp.getInt("color", R.color.red);
        bg.setBackgroundColor(getResources().getColor(color));

        view.findViewById(R.id.ll_search).setOnClickListener(this);

        return view;
    }

    private void loadData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = "http://www.prinovio.com/music/cat";
                Document doc = null;
                try {
                    doc = Jsoup.connect(url).get();
                    Elements table = doc.getElementsByTag("table");
                    if (table.size() > 0) {
                        Elements script = table.get(0).getElementsByTag("script");
                        if (script.size() > 0) {
                            Log.i("TRK", "script is " + script.get(0).data().trim());
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void initDataAndView() {
        initCategoryData();
        // Builds cInfos first so the adapter gets the filled list; Glide.with(this) ties image
        // loading to this fragment's lifecycle.
        mSimpleRecyclerAdapter = new SimpleRecyclerCardAdapter(getActivity(), cInfos, Glide.with(this));
        rv_type_list.setAdapter(mSimpleRecyclerAdapter);
        // 初始化 LayoutManager
        rv_type_list.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
        mSimpleRecyclerAdapter.setOnItemActionListener(new SimpleRecyclerCardAdapter.OnItemActionListener() {
            @Override
            public boolean onItemLongClickListener(View view, int pos) {
                return false;
            }

            @Override
            public void onItemClickListener(View view, int pos) {
                // pos is both the "tab" extra and the index into cInfos; for position 0 the
                // placeholder's code is sent, and initCategoryData never sets that code.
                startActivity(new Intent(mContext, SongListActivity.class).putExtra("tab", pos).putExtra("code", cInfos.get(pos).code).putExtra("category_title", cInfos.get(pos).
                        name));
                // Called right after startActivity so the slide animations apply to this
                // transition.
                getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left);
            }
        });
    }

    private void test() {
        String u = "http://124.243.246.10/api/android/rec_list.php?p=1&n=28";
        HttpGet getMethod = new HttpGet(u);
        getMethod.addHeader("Host", "www.prinovio.com");

        HttpClient httpClient = new DefaultHttpClient();
        HttpResponse resp = null;
        try {
            resp = httpClient.execute(getMethod);

            int resCode = resp.getStatusLine().getStatusCode();
            Log.i("TRK", "resCode = " + resCode);

            String result = EntityUtils.toString(resp.getEntity(), "gb2312");
            Log.i("TRK", "result = " + result);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds cInfos from scratch: first a placeholder with only a name, then one entry per
     * WL(...) record in the text below. From each record only the second field is kept, as code,
     * and the third, as name.
     */
    private void initCategoryData() {
        String s = "WL(\"1\",\"2\", \"流行\",\"280\", \"871178\");\t\n" +
                "WL(\"2\",\"1\", \"独立\",\"109\", \"340628\");\t\n" +
                "WL(\"3\",\"34\", \"R&B\",\"74\", \"232313\");\t\n" +
                "WL(\"4\",\"13\", \"经典\",\"64\", \"199536\");\t\n" +
                "WL(\"5\",\"31\", \"舞曲\",\"61\", \"190662\");\t\n" +
                "WL(\"6\",\"11\", \"摇滚\",\"59\", \"184676\");\t\n" +
                "WL(\"7\",\"12\", \"日韩\",\"53\", \"166516\");\t\n" +
                "WL(\"8\",\"9\", \"轻音乐\",\"51\", \"160453\");\t\n" +
                "WL(\"9\",\"33\", \"hip-hop\",\"48\", \"149737\");\t\n" +
                "WL(\"10\",\"17\", \"电子\",\"41\", \"129762\");\t\n" +
                "WL(\"11\",\"19\", \"原创\",\"40\", \"125906\");\t\n" +
                "WL(\"12\",\"21\", \"另类流行\",\"37\", \"117338\");\t\n" +
                "WL(\"13\",\"3\", \"英伦\",\"35\", \"109517\");\t\n" +
                "WL(\"14\",\"6\", \"金属\",\"32\", \"102651\");\t\n" +
                "WL(\"15\",\"16\", \"动漫原声\",\"31\", \"98935\");\t\n" +
                "WL(\"16\",\"15\", \"电影原声\",\"30\", \"92076\");\t\n" +
                "WL(\"17\",\"5\", \"民谣\",\"30\", \"84961\");\t\n" +
                "WL(\"18\",\"46\", \"迷幻\",\"30\", \"75064\");\t\n" +
                "WL(\"19\",\"27\", \"新世纪\",\"30\", \"71816\");\t\n" +
                "WL(\"20\",\"8\", \"爵士\",\"30\", \"68686\");\t\n" +
                "WL(\"21\",\"43\", \"HOUSE\",\"30\", \"62926\");\t\n" +
                "WL(\"22\",\"28\", \"世界音乐\",\"30\", \"60164\");\t\n" +
                "WL(\"23\",\"20\", \"古典乐\",\"30\", \"59037\");\t\n" +
                "WL(\"24\",\"7\", \"后摇\",\"30\", \"53933\");\t\n" +
                "WL(\"25\",\"49\", \"SOUL\",\"30\", \"51403\");\t\n" +
                "WL(\"26\",\"44\", \"JPOP\",\"30\", \"47891\");\t\n" +
                "WL(\"27\",\"25\", \"新古典\",\"30\", \"44933\");\t\n" +
                "WL(\"28\",\"10\", \"乡村\",\"30\", \"40966\");\t\n" +
                "WL(\"29\",\"4\", \"朋克\",\"30\", \"37381\");\t\n" +
                "WL(\"30\",\"14\", \"歌特\",\"30\", \"35931\");\t\n" +
                "WL(\"31\",\"30\", \"暗潮\",\"30\", \"35304\");\t\n" +
                "WL(\"32\",\"26\", \"新金属\",\"30\", \"32060\");\t\n" +
                "WL(\"33\",\"37\", \"Trip-Hop\",\"30\", \"30837\");\t\n" +
                "WL(\"34\",\"38\", \"Dream-Pop\",\"30\", \"30801\");\t\n" +
                "WL(\"35\",\"45\", \"中国摇滚/民谣\",\"30\", \"30705\");\t\n" +
                "WL(\"36\",\"23\", \"凯尔特音乐\",\"30\", \"29857\");\t\n" +
                "WL(\"37\",\"48\", \"AMBIENT\",\"30\", \"27822\");\t\n" +
                "WL(\"38\",\"18\", \"实验\",\"30\", \"27048\");\t\n" +
                "WL(\"39\",\"22\", \"工业\",\"30\", \"24453\");\t\n" +
                "WL(\"40\",\"24\", \"交响乐\",\"30\", \"22981\");\t\n" +
                "WL(\"41\",\"40\", \"ambient-Pop\",\"30\", \"20206\");\t\n" +
                "WL(\"42\",\"39\", \"shoegaze\",\"30\", \"19278\");\t\n" +
                "WL(\"43\",\"47\", \"EMO\",\"30\", \"19046\");\t\n" +
                "WL(\"44\",\"29\", \"后朋克\",\"30\", \"18167\");\t\n" +
                "WL(\"45\",\"35\", \"Bossa Nova\",\"30\", \"18102\");\t\n" +
                "WL(\"46\",\"41\", \"sadcore\",\"30\", \"15625\");\t\n" +
                "WL(\"47\",\"42\", \"grunge\",\"30\", \"14269\");";
        // A new list on each call, so the adapter created afterwards holds this instance.
        cInfos = new ArrayList<>();
        CategoryInfo cInfo0 = new CategoryInfo();
        cInfo0.name = "推荐音乐";
        cInfos.add(cInfo0);

        // Splitting on "WL" leaves the text before the first record at index 0, which is why the
        // loop starts at 1; a name containing "WL" or a comma would shift the fields.
        String ss[] = s.split("WL");
        for (int i = 1; i < ss.length; i++) {
            CategoryInfo cInfo = new CategoryInfo();
            // Traced on the third record: ss[3] is ("3","34", "R&B","74", "232313"); with a tab
            // and newline after it, so c[1] is "34" in quotes and c[2] is "R&B" in quotes with a
            // leading space.
            String c[] = ss[i].split(",");
            String tmp = c[1].trim();
            // trim removes the space left after the comma, then substring drops the first and last
            // characters, the quotes, which gives code 34 and name R&B in the example.
            cInfo.code = tmp.substring(1, tmp.length() - 1);
            tmp = c[2].trim();
            cInfo.name = tmp.substring(1, tmp.length() - 1);
            cInfos.add(cInfo);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the search bar and the list icon register this fragment as their listener; any
        // other id falls through to default.
        switch (v.getId()) {
            case R.id.ll_search:
                startActivity(new Intent(mContext, SearchActivity.class));
                getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left);
                break;
            case R.id.iv_native_list:
                // tab -2 keeps this request apart from the grid positions, which are 0 or more,
                // and from the -1 that MineFragment sends for the collection list.
                startActivity(new Intent(mContext, SongListActivity.class).putExtra("tab", -2));
                getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left);
                break;
            default:
                break;
        }
    }
}
