package com.pv.twonkyremote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.pv.TMS.service.ShareSettingsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Runs the app under Robolectric as a phone would: a home network made in a folder (named by the
 * system property pv.network: servers/NAME/ is a media server holding that tree, renderers/NAME a
 * renderer), the wifi state, the device folders, the app started from its launcher intent, the
 * activities it starts built and driven through their lifecycle, its started services run, and
 * the main looper idled with the clock following real time. Each test class runs in its own JVM
 * (pom: reuseForks=false), so the app's static state is fresh for each class, as in a new process.
 */
public class AppHarness {
	public static final String BSSID = "02:00:00:00:00:01";
	public static final long WAIT_MS = 20000;

	public final File network;
	public boolean answerSharePrompt = true;
	/** The screens started so far, with their mode extras (e.g. "SelectServer ServerSelectionMode=2"). */
	public final List<String> screens = new ArrayList<String>();
	/** Started activities not yet destroyed, the one in front last. */
	private final List<ActivityController<? extends Activity>> mStack = new ArrayList<ActivityController<? extends Activity>>();
	private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<String, ServiceController<? extends Service>>();
	private ActivityController<? extends Activity> mResumed;
	private final Set<ActivityController<? extends Activity>> mStarted = new HashSet<ActivityController<? extends Activity>>();
	private int mStartId;
	private long mClock = System.currentTimeMillis();

	public AppHarness(File network) {
		this.network = network;
		new File(network, "servers").mkdirs();
		new File(network, "renderers").mkdirs();
		System.setProperty("pv.network", network.getAbsolutePath());
		// bindService creates and binds the app's own service (DownloadService), as on a phone
		System.setProperty("robolectric.bindRealServices", "true");
		new File("/sdcard").mkdirs();
		new File("/data/data/com.pv.twonkyremote").mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("/sdcard")); // the phone's, as the app's paths name it
		ShadowBitmapFactory.setAllowInvalidImageData(false); // what is no image decodes to nothing, as on the phone
		wifi(true);
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A media server named name on the network, holding the given files (paths below it). */
	public File server(String name, String... files) throws IOException {
		File dir = new File(network, "servers/" + name);
		dir.mkdirs();
		for (String f : files) {
			File file = new File(dir, f);
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			out.write(("content of " + f).getBytes("UTF-8"));
			out.close();
		}
		return dir;
	}

	/** A renderer named name on the network. */
	public File renderer(String name) {
		File dir = new File(network, "renderers/" + name);
		dir.mkdirs();
		return dir;
	}

	/** Wifi on: enabled and connected, with a BSSID and this machine's loopback address. Off: disabled. */
	public static void wifi(boolean on) {
		WifiManager wm = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(on);
		WifiInfo info = ShadowWifiInfo.newInstance();
		if (on) {
			shadowOf(info).setSSID("HomeNet");
			shadowOf(info).setBSSID(BSSID);
			shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
			shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		}
		shadowOf(wm).setConnectionInfo(info);
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** Starts the app as its launcher does: SplashScreen from the launcher intent. */
	public Activity launch() {
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return start(intent);
	}

	/** The activity in front, or null. */
	public Activity front() {
		return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
	}

	/** Builds the activity the intent names and brings it to the front, pausing and stopping the one before. */
	public Activity start(Intent intent) {
		ResolveInfo ri = app().getPackageManager().resolveActivity(intent, 0);
		if (ri == null || !app().getPackageName().equals(ri.activityInfo.packageName)) {
			return null; // another app's screen (e.g. the wifi settings)
		}
		Class<? extends Activity> cls;
		try {
			cls = Class.forName(ri.activityInfo.name).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		ActivityController<? extends Activity> before = mResumed;
		if (before != null) {
			bringDown(before, false);
		}
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
		screens.add(name(cls, intent));
		mStack.add(c);
		bringUp(c, true);
		if (before != null && mResumed == c) {
			bringDown(before, true);
		}
		return c.get();
	}

	/**
	 * One round of what the phone does by itself: started and stopped services, started
	 * activities brought to the front, finished activities destroyed (the one below resumes), and
	 * the main looper run up to the current time.
	 */
	public void step() {
		Application app = app();
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			service(i);
		}
		while ((i = shadowOf(app).getNextStoppedService()) != null) {
			ServiceController<? extends Service> c = mServices.remove(serviceName(i));
			if (c != null) {
				c.destroy();
			}
		}
		while ((i = shadowOf(app).getNextStartedActivity()) != null) {
			start(i);
		}
		for (int k = mStack.size() - 1; k >= 0; k--) {
			ActivityController<? extends Activity> c = mStack.get(k);
			if (c.get().isFinishing()) {
				bringDown(c, true);
				mStack.remove(k);
				c.destroy();
			}
		}
		if (mResumed == null && !mStack.isEmpty()) {
			bringUp(mStack.get(mStack.size() - 1), false);
		}
		long now = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - mClock)));
		mClock = now;
	}

	/**
	 * Creates (fresh) or restarts an activity and resumes it, each step only while it is not
	 * finishing: an activity that finishes in onCreate is never started or resumed, as on Android.
	 */
	private void bringUp(ActivityController<? extends Activity> c, boolean fresh) {
		Activity a = c.get();
		if (fresh) {
			c.create();
			if (a.isFinishing()) {
				return;
			}
			c.start().postCreate(null);
			mStarted.add(c);
		} else if (!mStarted.contains(c)) {
			c.restart();
			mStarted.add(c);
		}
		if (!a.isFinishing()) {
			c.resume();
			if (fresh) {
				c.visible();
			}
			mResumed = c;
		}
	}

	/** Pauses the activity if it is resumed, and stops it if asked and started. */
	private void bringDown(ActivityController<? extends Activity> c, boolean stop) {
		if (c == mResumed) {
			c.pause();
			mResumed = null;
		}
		if (stop && mStarted.remove(c)) {
			c.stop();
		}
	}

	/** Runs steps until cond holds; fails after WAIT_MS. */
	public void idleUntil(String what, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + WAIT_MS;
		step();
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				show();
				throw new AssertionError("timed out waiting for " + what + "; in front: " + front());
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			step();
		}
	}

	/** Advances the clock by ms at once (e.g. past a screen's timer). */
	public void idleFor(long ms) {
		mClock -= ms;
		step();
	}

	/**
	 * Waits until an activity of class cls is in front and returns it. On the way, the media
	 * server's share prompt (shown on a network it has no choice for) is answered with its
	 * defaults, as a user would, unless answerSharePrompt is false.
	 */
	public <T extends Activity> T waitFor(final Class<T> cls) {
		idleUntil(cls.getSimpleName(), new BooleanSupplier() {
			public boolean getAsBoolean() {
				if (answerSharePrompt && front() instanceof ShareSettingsActivity && !cls.isInstance(front())) {
					show();
					click(R.id.btnApply);
				}
				return cls.isInstance(front());
			}
		});
		return cls.cast(front());
	}

	/** Taps the view with the given id on the screen in front. */
	public void click(int id) {
		View v = front().findViewById(id);
		if (v == null || !v.performClick()) {
			throw new AssertionError("nothing to tap with id " + id + " on " + front());
		}
		step();
	}

	/** Picks an item of the screen's options menu. */
	public void menu(int id) {
		if (!shadowOf(front()).clickMenuItem(id)) {
			throw new AssertionError("no menu item " + id + " on " + front());
		}
		step();
	}

	/** Settings from the menu, then its Player row: the renderer choice, as a user changes it. */
	public SelectRenderer playerSettings() {
		menu(R.id.settings);
		waitFor(SettingsScreen.class);
		tapRow(android.R.id.list, front().getString(R.string.settingsScreenItemSetPlayer));
		return waitFor(SelectRenderer.class);
	}

	/** Presses the back key on the screen in front. */
	public void back() {
		front().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		front().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		step();
	}

	/**
	 * Waits until the list (id) on the screen in front shows a row holding text, scrolling through
	 * a list longer than the screen, and taps that row.
	 */
	public void tapRow(final int listId, final String text) {
		idleUntil("a row " + text, new BooleanSupplier() {
			public boolean getAsBoolean() {
				// looked up each time: a screen may put a new list in place (e.g. a folder opened)
				AdapterView<?> list = (AdapterView<?>) front().findViewById(listId);
				boolean found = list != null && rowWith(list, text) != null;
				if (list != null && !found && list.getCount() > list.getChildCount()) {
					int next = list.getLastVisiblePosition() + 1;
					list.setSelection(next < list.getCount() ? next : 0);
				}
				return found;
			}
		});
		AdapterView<?> list = (AdapterView<?>) front().findViewById(listId);
		View row = rowWith(list, text);
		int pos = list.getPositionForView(row);
		list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
		step();
	}

	private static View rowWith(AdapterView<?> list, String text) {
		for (int k = 0; k < list.getChildCount(); k++) {
			if (texts(list.getChildAt(k)).contains(text)) {
				return list.getChildAt(k);
			}
		}
		return null;
	}

	/** The texts shown in a view tree, in order. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		collect(v, out, false);
		return out;
	}

	private static void collect(View v, List<String> out, boolean rows) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		} else if (v instanceof AdapterView && !rows) {
			AdapterView<?> list = (AdapterView<?>) v;
			for (int k = 0; k < list.getChildCount(); k++) {
				out.add("[" + String.join(" | ", texts(list.getChildAt(k))) + "]");
			}
		} else if (v instanceof ViewGroup) {
			for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
				collect(((ViewGroup) v).getChildAt(k), out, rows);
			}
		}
	}

	private static String name(Class<?> cls, Intent intent) {
		StringBuilder sb = new StringBuilder(cls.getSimpleName());
		if (intent.getExtras() != null) {
			for (String k : intent.getExtras().keySet()) {
				if (k.endsWith("Mode")) {
					sb.append(" ").append(k).append("=").append(intent.getExtras().get(k));
				}
			}
		}
		return sb.toString();
	}

	/** Prints the screen in front: its class, its mode and what it shows (list rows in brackets). */
	public void show() {
		Activity a = front();
		System.out.println("== " + name(a.getClass(), a.getIntent()));
		for (String t : texts(a.getWindow().getDecorView())) {
			System.out.println("   " + t);
		}
	}

	/** First run: the wizard from the launcher to the home screen, choosing server and renderer by name. */
	public HomeScreen firstRun(String server, String renderer) {
		launch();
		show();
		waitFor(FirstTimeScreen.class);
		show();
		click(R.id.splashScreenButton);
		waitFor(SelectServer.class);
		tapRow(R.id.deviceList, server);
		show();
		click(R.id.btnNext);
		waitFor(SelectRenderer.class);
		tapRow(R.id.deviceList, renderer);
		show();
		click(R.id.btnNext);
		HomeScreen home = waitFor(HomeScreen.class);
		show();
		return home;
	}

	/** The user leaves the app: its screens are closed, the process is kept, as a phone does. */
	public void leave() {
		for (ActivityController<? extends Activity> c : mStack) {
			c.get().finish();
		}
		step();
	}

	/** A later run: after leaving, from the launcher through the automatic modes to the home screen. */
	public HomeScreen startAgain() {
		leave();
		launch();
		show();
		HomeScreen home = waitFor(HomeScreen.class);
		show();
		return home;
	}

	/** Service intents a test keeps from the service, e.g. one whose handling ends the process; null keeps none. */
	public static Predicate<Intent> keepFromService = null;

	private void service(Intent intent) {
		String name = serviceName(intent);
		if (name == null || (keepFromService != null && keepFromService.test(intent))) {
			return;
		}
		ServiceController<? extends Service> c = mServices.get(name);
		if (c == null) {
			try {
				c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			mServices.put(name, c);
		}
		c.withIntent(intent).startCommand(0, ++mStartId);
	}

	private static String serviceName(Intent intent) {
		ResolveInfo ri = app().getPackageManager().resolveService(intent, 0);
		return ri == null ? null : ri.serviceInfo.name;
	}
}
