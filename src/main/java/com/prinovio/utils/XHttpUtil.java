package com.prinovio.utils;

import android.os.Handler;
import android.os.Looper;

import com.example.songtastedemo.Consts;
import com.lidroid.xutils.http.ResponseInfo;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * GET requests off the main thread. The answer comes back on the main thread, since the callers
 * touch their views in it. With USE_IP_ACCESS on, a request to Consts.IP carries the site's own
 * name as its Host header, as the site is reached by its IP.
 */
public class XHttpUtil {
	public static boolean USE_IP_ACCESS = true;

	private static XHttpUtil xHttpUtil;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	private XHttpUtil() {
	}

	public static synchronized XHttpUtil getInstance() {
		if (xHttpUtil == null) {
			xHttpUtil = new XHttpUtil();
		}
		return xHttpUtil;
	}

	public void getRequest(String url, HttpCallBack callBack, int requestCode) {
		getRequest(url, callBack, requestCode, "UTF-8");
	}

	/**
	 * A status of 200 to 299 goes to onSuccess with the body read in charset; any other status,
	 * and any I/O error, to onFail.
	 */
	public void getRequest(final String url, final HttpCallBack callBack, final int requestCode,
			final String charset) {
		new Thread() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(HttpConfigs.TIME_OUT);
					conn.setReadTimeout(HttpConfigs.TIME_OUT);
					conn.setRequestProperty("User-Agent", HttpConfigs.USER_AFENT);
					if (USE_IP_ACCESS && conn.getURL().getAuthority().equals(Consts.IP)) {
						conn.setRequestProperty("Host", Consts.URL);
					}
					final int status = conn.getResponseCode();
					if (status < 200 || status >= 300) {
						conn.disconnect();
						fail("HTTP " + status, callBack, requestCode);
						return;
					}
					String result = read(conn.getInputStream(), charset);
					final ResponseInfo<String> responseInfo = new ResponseInfo<String>(result,
							headers(conn.getHeaderFields()));
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							callBack.onSuccess(responseInfo, requestCode);
						}
					});
				} catch (IOException e) {
					fail(e.toString(), callBack, requestCode);
				}
			}
		}.start();
	}

	private void fail(final String error, final HttpCallBack callBack, final int requestCode) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				callBack.onFail(error, requestCode);
			}
		});
	}

	private static String read(InputStream in, String charset) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		in.close();
		return out.toString(charset);
	}

	private static Header[] headers(Map<String, List<String>> fields) {
		List<Header> headers = new ArrayList<Header>();
		for (Map.Entry<String, List<String>> field : fields.entrySet()) {
			// The status line comes under a null name.
			if (field.getKey() != null) {
				for (String value : field.getValue()) {
					headers.add(new BasicHeader(field.getKey(), value));
				}
			}
		}
		return headers.toArray(new Header[headers.size()]);
	}

	public interface HttpCallBack {
		void onSuccess(ResponseInfo<String> responseInfo, int requestCode);

		void onFail(String errorInfo, int requestCode);
	}
}
