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
import android.os.RemoteException;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.example.songtastedemo.MainActivity;
import com.example.songtastedemo.R;
import com.prinovio.adapter.SongListAdapter;
import com.prinovio.aidl.MusicConnect;
import com.prinovio.service.MusicService;
import com.prinovio.standin.SiteStandIn;
import com.prinovio.ui.SongListActivity;
import com.prinovio.utils.DownloadUtil;
import com.prinovio.view.XListView;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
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
		addMedia(new File(Environment.getExternalStorageDirectory(), "com.prinovio.stmusic/cache/cache.mp3"), 300);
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

	/** Leaves a screen: Android destroys it. */
	public static void destroy(Activity screen) {
		screen.finish();
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(screen);
	}

	/** The live threads of java.util.Timer, such as the screens' progress timers. */
	public static Set<Thread> timers() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-"))
				.collect(Collectors.toSet());
	}

	/** How many of the live timers are not among those. */
	public static long timersSince(Set<Thread> before) {
		return timers().stream().filter(t -> !before.contains(t)).count();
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

	/** The binder the screens get from bindService. */
	public MusicConnect connect() {
		return MusicConnect.Stub.asInterface(service.onBind(new Intent(app, MusicService.class)));
	}

	/** Taps a card of the home grid, then starts the song list it asks for and waits for its rows. */
	public static SongListActivity openCategory(MainActivity main, int position) {
		RecyclerView grid = view(main, R.id.rv_type_list);
		grid.findViewHolderForAdapterPosition(position).itemView.performClick();
		SongListActivity list = follow(main, SongListActivity.class);
		XListView lv = view(list, R.id.lv_list);
		waitUntil("the song list", () -> rows(lv) > 0);
		return list;
	}

	/** The rows of an XListView, its header and footer left out. */
	public static int rows(ListView list) {
		return list.getAdapter() == null ? 0 : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	/** The songs of a screen's list. */
	public static SongListAdapter songs(Activity screen) {
		XListView lv = view(screen, R.id.lv_list);
		return (SongListAdapter) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
	}

	/** Taps a song in a song list (the header stands at position 0) and waits until it plays. */
	public static void play(Activity screen, int song) {
		SongListAdapter adapter = songs(screen);
		((XListView) view(screen, R.id.lv_list)).performItemClick(null, song + 1, 0);
		waitUntil("the song to play", () -> adapter.current_position == song + 1);
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Logs in on the Mine tab and waits until the name shows. */
	public static void login(MainActivity main, String email, String password) {
		view(main, R.id.rl_bottom_mine3).performClick();
		((EditText) view(main, R.id.et_username)).setText(email);
		((EditText) view(main, R.id.et_password)).setText(password);
		view(main, R.id.btn_login).performClick();
		waitUntil("the login", () -> view(main, R.id.ll_logout).getVisibility() == View.VISIBLE);
	}

	/**
	 * Stops the player and waits until its threads are done, so that none of them sends its
	 * broadcasts into the next test; then stops the stand-in.
	 */
	public void stop() {
		Object player = ReflectionHelpers.getField(service, "mPlayer");
		MusicConnect connect = connect();
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			Thread download = ReflectionHelpers.getField(player, "downloadThread");
			if (download != null) {
				ReflectionHelpers.setField(download, "flag", false);
			}
			try {
				connect.rePlay();
				connect.stop();
			} catch (RemoteException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
			boolean playing = ReflectionHelpers.getField(player, "playing");
			boolean requesting = ReflectionHelpers.getField(player, "requesting");
			if (!playing && !requesting && (download == null || !download.isAlive())) {
				break;
			}
			sleep(20);
		}
		site.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}
}
