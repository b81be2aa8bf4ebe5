/*
 * Tests XHttpUtil.getRequest against a local HttpServer. The server records every request's Host
 * header and always sends the GB2312 bytes of "雨" with a cookie, with status 200 only for "/ok".
 * get() issues one request and waits for its one answer, and both callbacks assert that they run
 * on the main looper. The tests check how the body is decoded, which headers are kept, how an
 * error status is reported, and which Host header is sent as Consts.IP and XHttpUtil.USE_IP_ACCESS
 * change.
 */
package com.prinovio.utils;

import static com.prinovio.AppHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Looper;

import com.example.songtastedemo.Consts;
import com.lidroid.xutils.http.ResponseInfo;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XHttpUtilTest {
	private HttpServer server;
	/**
	 * The Host header of each request the server received, in order.
	 */
	private final List<String> hosts = new ArrayList<>();
	/**
	 * The single answer of the latest get(): a ResponseInfo on success or the error string on
	 * failure.
	 */
	private final List<Object> answers = new ArrayList<>();
	private String address;

	/** A server that answers "/ok" with 雨 in GB2312 and a cookie, anything else with 404. */
	@Before
	public void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			hosts.add(exchange.getRequestHeaders().getFirst("Host"));
			byte[] body = "雨".getBytes("GB2312");
			exchange.getResponseHeaders().add("Set-Cookie", "CookDmID=7; path=/");
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		address = "127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
		// USE_IP_ACCESS is static and shared by every test in the process, so it is set back to on
		// after each test.
		XHttpUtil.USE_IP_ACCESS = true;
	}

	private Object get(String path, String charset) {
		answers.clear();
		XHttpUtil.getInstance().getRequest("http://" + address + path, new XHttpUtil.HttpCallBack() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo, int requestCode) {
				assertSame(Looper.getMainLooper(), Looper.myLooper());
				answers.add(responseInfo);
			}

			@Override
			public void onFail(String errorInfo, int requestCode) {
				assertSame(Looper.getMainLooper(), Looper.myLooper());
				answers.add(errorInfo);
			}
		}, 0, charset);
		// The callbacks are expected on the main looper, so this wait must also let the main
		// looper run for the answer to arrive.
		waitUntil("the answer", () -> !answers.isEmpty());
		return answers.get(0);
	}

	@Test
	public void answersOnTheMainThreadInTheCharsetWithHeadersAndFailsOnAnErrorStatus() {
		@SuppressWarnings("unchecked")
		ResponseInfo<String> ok = (ResponseInfo<String>) get("/ok", "GB2312");
		assertEquals("雨", ok.result);
		assertEquals("CookDmID=7; path=/", ok.getHeaders("set-cookie")[0].getValue());
		assertEquals(0, ok.getHeaders("X-None").length);

		// A 404 reaches onFail as the string "HTTP 404", even though the server still sent a body.
		assertEquals("HTTP 404", get("/missing", "UTF-8"));
	}

	@Test
	public void theSiteNameGoesAsHostOnlyToItsIpWhileIpAccessIsOn() {
		// With IP access on and Consts.IP equal to the server's address, the request carries
		// Consts.URL as its Host. With IP access off, it keeps the address it was sent to. With IP
		// access on again but Consts.IP pointing elsewhere, the request also keeps its own
		// address.
		Consts.IP = address;
		XHttpUtil.USE_IP_ACCESS = true;
		get("/ok", "UTF-8");
		XHttpUtil.USE_IP_ACCESS = false;
		get("/ok", "UTF-8");
		Consts.IP = "127.0.0.2";
		XHttpUtil.USE_IP_ACCESS = true;
		get("/ok", "UTF-8");
		assertEquals(List.of(Consts.URL, address, address), hosts);
	}
}
