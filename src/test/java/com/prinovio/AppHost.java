package com.prinovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.example.songtastedemo.MainActivity;
import com.prinovio.service.MusicService;
import com.prinovio.standin.SiteStandIn;
import com.prinovio.utils.DownloadUtil;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part that Android plays on a device, done here for Robolectric: the site stand-in,
 * the app's access_config "ip" and the JVM proxy pointed at it, MusicService's real binder handed to
 * bindService, and a decoder that knows the files the player opens. Used by the start and the tests.
 */
public final class AppHost {
	/** The player's decoder takes this long for each chunk, so a song plays for a while. */
	public static final int CHUNK_MILLIS = 10;
	public static final int CHUNK_SIZE = 4096;

	public final Application app = RuntimeEnvironment.getApplication();
	public final SiteStandIn site;
	public final MusicService service;

	public AppHost() throws IOException {
		this(SiteStandIn.defaultData());
	}

	public AppHost(File data) throws IOException {
		site = SiteStandIn.start(0, data);
		String address = "127.0.0.1:" + site.port();
		app.getSharedPreferences("access_config", Context.MODE_PRIVATE).edit().putString("ip", address).commit();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(site.port()));
		// A new process: no download queue is left from an earlier one.
		ReflectionHelpers.setStaticField(DownloadUtil.class, "downloadUtil", null);

		service = Robolectric.buildService(MusicService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
				service.onBind(new Intent(app, MusicService.class)));
		ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_MPEG,
				new ShadowMediaCodec.CodecConfig(CHUNK_SIZE, CHUNK_SIZE, (in, out) -> {
					out.put(in);
					sleep(CHUNK_MILLIS);
				}));
		addMedia(new File(Environment.getExternalStorageDirectory(), "com.prinovio.stmusic/cache/cache.mp3"), 150);
	}

	/** Lets the decoder read the file at that path: chunks of CHUNK_SIZE bytes, 128 kb/s, mono. */
	public static void addMedia(File file, int chunks) {
		MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 44100, 1);
		format.setLong(MediaFormat.KEY_DURATION, chunks * CHUNK_MILLIS * 1000L);
		format.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
		ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getAbsolutePath()), format,
				new byte[chunks * CHUNK_SIZE]);
	}

	public MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Starts the activity that from asked for last, as Android would, and checks its class. */
	public static <T extends Activity> T follow(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	@SuppressWarnings("unchecked")
	public static <T extends View> T view(Activity activity, int id) {
		return (T) activity.findViewById(id);
	}

	/** Runs the main thread's messages until the condition holds, while the other threads work. */
	public static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			sleep(5);
		}
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public void stop() {
		site.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}
}
