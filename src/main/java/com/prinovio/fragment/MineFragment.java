/*
 * Shows either a login form or the signed-in user's name and avatar, and sends its other buttons
 * to other screens. The signed-in state lives in uid, user_name and user_icon. initView loads them
 * from the "user_info" preferences, a successful login writes them back, and refresh picks the
 * panel from uid alone. Login is two chained requests: login sends the credentials and captures an
 * id from a Set-Cookie header into DmId, then getUserData uses DmId to fetch the user record. One
 * loading dialog covers both requests and is dismissed when the chain ends in success, rejection
 * or a failed request.
 */
package com.prinovio.fragment;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.example.songtastedemo.Consts;
import com.example.songtastedemo.R;
import com.google.gson.Gson;
import com.lidroid.xutils.http.ResponseInfo;
import com.prinovio.response.UserInfoResult;
import com.prinovio.ui.ChangeAccessActivity;
import com.prinovio.ui.SetColorsActivity;
import com.prinovio.ui.SongListActivity;
import com.prinovio.utils.LoadingDialogUtil;
import com.prinovio.utils.XHttpUtil;

import org.apache.http.Header;

public class MineFragment extends Fragment implements View.OnClickListener {

    /**
     * The login form panel; refresh makes it or ll_logout visible and hides the other.
     */
    private View ll_login;
    private View ll_logout;

    private EditText et_username;
    private EditText et_password;
    private View btn_login;
    private View btn_logout;
    private ImageView iv_icon;
    private TextView tv_name;
    /**
     * Dialog for the running login; it is set back to null once dismissed, so each later branch of
     * the chain skips it.
     */
    private Dialog loadingDialog;
    /**
     * Id parsed from the login cookie and sent by getUserData; if a response has no such cookie it
     * keeps its last value, 0 at first.
     */
    private long DmId;

    /**
     * Empty or null means signed out; otherwise it holds the user id as a decimal string.
     */
    private String uid;
    private String user_name;
    private String user_icon;

    private Context mContext;

    /**
     * The "user_info" preferences; the local sp in onCreateView shadows this field and holds
     * "color_config" instead.
     */
    private SharedPreferences sp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.fragment_mine, null);
        mContext = getActivity();

        SharedPreferences sp = mContext.getSharedPreferences("color_config",
                Context.MODE_PRIVATE);
        View bg = view.findViewById(R.id.rl_custom);

        // As on the home screen, the stored int is a colour resource id with the red resource as
        // default.
        final int color = sp.getInt("color", R.color.red);
        bg.setBackgroundColor(getResources().getColor(color));
        initView(view);
        return view;
    }

    private void initView(View view) {
        sp = getActivity().getSharedPreferences("user_info",
                Context.MODE_PRIVATE);
        // Missing keys read as empty strings, which refresh treats as signed out.
        uid = sp.getString("uid", "");
        user_name = sp.getString("name", "");
        user_icon = sp.getString("icon", "");
        ll_login = view.findViewById(R.id.ll_login);
        ll_logout = view.findViewById(R.id.ll_logout);

        et_username = (EditText) view.findViewById(R.id.et_username);
        et_password = (EditText) view.findViewById(R.id.et_password);

        btn_login = view.findViewById(R.id.btn_login);
        btn_login.setOnClickListener(this);
        btn_logout = view.findViewById(R.id.btn_logout);
        btn_logout.setOnClickListener(this);

        iv_icon = (ImageView) view.findViewById(R.id.iv_icon);
        tv_name = (TextView) view.findViewById(R.id.tv_name);

        view.findViewById(R.id.btn_get_collection).setOnClickListener(this);
        view.findViewById(R.id.btn_set_color).setOnClickListener(this);
        view.findViewById(R.id.btn_change_access).setOnClickListener(this);
        refresh();
    }

    private void refresh() {
        // Null counts as signed out as well as empty, since logout sets uid to null rather than to
        // an empty string.
        if (uid != null && !"".equals(uid)) {
            ll_logout.setVisibility(View.VISIBLE);
            ll_login.setVisibility(View.GONE);
            tv_name.setText(user_name);
            // centerCrop scales the avatar to fill the image view and crops any overflow.
            Glide.with(this).load(user_icon).centerCrop().into(iv_icon);
        } else {
            ll_login.setVisibility(View.VISIBLE);
            ll_logout.setVisibility(View.GONE);
        }
    }

    /**
     * Starts the login chain; the dialog shown here stays up until getUserData or one of the
     * failure branches dismisses it.
     */
    private void login(String username, String password) {
        loadingDialog = LoadingDialogUtil.createLoadingDialog(mContext);
        loadingDialog.show();
        // Encoded, so that a '&', '+', '#' or space in them reaches the server as typed.
        String url = "http://2012.prinovio.com/act?f=st&op=dmlogin&rmbr=true&user=" + Uri.encode(username) + "&pass=" + Uri.encode(password);
        XHttpUtil.getInstance().getRequest(url, new XHttpUtil.HttpCallBack() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo, int resultCode) {
                String result = responseInfo.result;
                Header[] cookies = responseInfo.getHeaders("Set-Cookie");
                // Every Set-Cookie header is checked; if more than one carries CookDmID, the last
                // one wins.
                for (int i = 0; i < cookies.length; i++) {
                    String cookie = cookies[i].getValue();
                    if (cookie != null && cookie.contains("CookDmID")) {
                        // Takes the text after "CookDmID=" up to the first ';' in the header, so
                        // "CookDmID=12345; path=/" gives 12345; parseLong needs that text to be a
                        // plain decimal number.
                        DmId = Long.parseLong(cookie.substring(cookie.indexOf("CookDmID=") + "CookDmID=".length(), cookie.indexOf(";")));
                        Log.i("TRK", "dmid is " + DmId);
                    }
                }
                Log.i("TRK", "login result is " + result);
                // Success is judged on the raw text: the body must contain ecode and :0 and be
                // under 13 characters, so a reply like {"ecode":0}, 11 characters, passes, while a
                // longer body with the same parts fails.
                if (result.contains("ecode") && result.contains(":0") && result.length() < 13) {
                    // The dialog is left showing here because getUserData dismisses it.
                    getUserData();
                } else {
                    Toast.makeText(mContext, "登录失败，请检查用户名或密码！", Toast.LENGTH_SHORT).show();
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                }
            }

            @Override
            public void onFail(String errorInfo, int resultCode) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            }
        }, 0);
    }

    private void getUserData() {
        // mContext, not getActivity(): the screen may have been left while the login ran.
        String host = Consts.getUrl(mContext.getSharedPreferences("access_config",
                Context.MODE_PRIVATE).getBoolean("open_ip_access", true));
        // DmId is appended as a decimal, so if no cookie was found the request carries 0 or the id
        // from an earlier login.
        String u = "http://" + host + "/api/android/isdmbind.php?format=json&id=" + DmId;
        Log.i("TRK", "u = " + u);
        XHttpUtil.getInstance().getRequest(u, new XHttpUtil.HttpCallBack() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo, int resultCode) {
                String result = responseInfo.result;
                if (result != null && !"".equals(result)) {
                    Gson gson = new Gson();
                    UserInfoResult userInfoResult = gson.fromJson(result, UserInfoResult.class);
                    // A uid of 0 is treated as no bound user, the same as a missing data object.
                    if (userInfoResult != null && userInfoResult.data != null && userInfoResult.data.uid != 0) {
                        // Kept as a string so refresh and the collection intent can use it
                        // directly.
                        uid = userInfoResult.data.uid + "";
                        user_icon = userInfoResult.data.avatar_big;
                        user_name = userInfoResult.data.name;

                        // Three separate commits, each applied synchronously before the next line
                        // runs.
                        sp.edit().putString("uid", uid).commit();
                        sp.edit().putString("name", user_name).commit();
                        sp.edit().putString("icon", user_icon).commit();

                        // The user is kept either way; a left screen has no views to show it.
                        if (isAdded())
                            refresh();
                        Log.i("TRK", "user data result is " + result);
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                    } else {
                        // Reached when the reply parses but holds no user with a non-zero uid.
                        Toast.makeText(mContext, "登录失败，请重试！", Toast.LENGTH_SHORT).show();
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                    }
                } else {
                    // Reached when the body is null or empty.
                    Toast.makeText(mContext, "登录失败，请重试！", Toast.LENGTH_SHORT).show();
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                }
            }

            @Override
            public void onFail(String errorInfo, int resultCode) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            }
        }, 0);
    }

    private void getCollection() {
        String s = "http://" + Consts.getUrl(mContext.getSharedPreferences("access_config",
                Context.MODE_PRIVATE).getBoolean("open_ip_access", true)) + "/api/android/collection_song.php?p=1&uid=8817655";
        XHttpUtil.getInstance().getRequest(s, new XHttpUtil.HttpCallBack() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo, int resultCode) {
                String result = responseInfo.result;
                Log.i("TRK", "collection result is " + result);
            }

            @Override
            public void onFail(String errorInfo, int resultCode) {

            }
        }, 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_get_collection:
                // tab -1 with the uid string asks for the collection list; uid is empty or null
                // when signed out.
                startActivity(new Intent(mContext, SongListActivity.class).putExtra("tab", -1).putExtra("uid", uid));
                getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left);
                break;
            case R.id.btn_logout:
                // Only uid is cleared; name and icon stay stored, but refresh checks uid alone, so
                // the login panel is shown.
                sp.edit().putString("uid", "").commit();
                uid = null;
                Toast.makeText(mContext, "已退出！", Toast.LENGTH_SHORT).show();
                refresh();
                break;
            case R.id.btn_login:
                // The checks run in order and stop at the first that fails: both fields filled, an
                // '@' in the username, then a password of at least 6 characters; "a@b" with
                // "12345" passes the first two and stops at the length check.
                String username = et_username.getText().toString();
                String password = et_password.getText().toString();
                if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
                    Toast.makeText(mContext, "用户名密码不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!username.contains("@")) {
                    Toast.makeText(mContext, "请输入正确的邮箱名", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (password.length() < 6) {
                    Toast.makeText(mContext, "密码长度至少为6位", Toast.LENGTH_SHORT).show();
                    return;
                }

                login(username, password);
                break;
            case R.id.btn_set_color:
                startActivity(new Intent(mContext, SetColorsActivity.class));
                getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left);
                break;
            case R.id.btn_change_access:
                startActivity(new Intent(mContext, ChangeAccessActivity.class));
                getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left);
                break;
            default:
                break;
        }
    }
}
