/*
 * Checks the media server's lifecycle through the broadcasts the service sends. Each test starts
 * from a fresh install with five known files in the test folder and launches the app through
 * AppHarness. Before an action it takes a mark, the number of broadcasts so far, and then waits
 * for a matching broadcast after that mark, so older broadcasts never satisfy a wait. Expected
 * counts are the test files plus what othersOnSdcard finds elsewhere on /sdcard. tearDown stops
 * the server from the front activity and waits for its stopped broadcast before removing the test
 * folder.
 */
package com.pv.TMS;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.pv.TMS.service.EditShareSettingsActivity;
import com.pv.TMS.service.ShareSettingsActivity;
import com.pv.tmsutil.ServiceActions;
import com.pv.tmsutil.ServiceHelper;
import com.pv.tmsutil.ShareSettingsHelper;
import com.pv.twonkyremote.AppHarness;
import com.pv.twonkyremote.FirstTimeScreen;
import com.pv.twonkyremote.R;
import com.pv.twonkyremote.SettingsScreen;

import hoststub.MediaInfoFromFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import tmsstub.MediaServer;

/**
 * The phone's media server, run from the app's start: the service unpacks the stand-in program
 * and runs it as a real process, and the screens drive it over its RPCs. The media is put in a
 * test folder under /sdcard, and counts are checked against what else /sdcard holds.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaServerTest {
	private static final File INSTALL = new File("/data/data/com.pv.twonkyremote");
	private final File mMedia = new File("/sdcard/tms-test");
	private AppHarness h;
	/**
	 * Set by the keepFromService filter once a shutdown intent has been held back; tests wait on
	 * it to know that the service asked to end.
	 */
	private boolean mShutdownAsked;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws IOException {
		// The harness works in the JUnit temporary folder, which the rule creates before each test
		// and removes after it.
		h = new AppHarness(tmp.getRoot());
		// the service ends the process on shutdown (TwonkyMobileService.onStart): the tests, and the
		// services of the tests before, stop before it
		AppHarness.keepFromService = i -> {
			boolean shutdown = ServiceActions.ACTION_SHUTDOWN(AppHarness.app()).equals(i.getAction());
			// With |= the flag stays set once any shutdown has been seen; the lambda returns true,
			// keeping the intent from the service, only for the shutdown action.
			mShutdownAsked |= shutdown;
			return shutdown;
		};
		MediaInfoFromFile.install();
		// each test installs the server anew, with its default settings
		new File(INSTALL, "tmsversion.txt").delete();
		delete(mMedia);
		// Going by the asserts, these are two music files, one picture and one video; notes.txt is
		// not media and is never counted.
		put("Music/a.mp3", "Music/b.ogg", "Photos/c.jpg", "Video/d.mp4", "notes.txt");
	}

	@After
	public void tearDown() {
		// The server is stopped only when an activity is in front to stop it from; the mark is
		// taken before stopTms, so the wait ignores earlier stopped broadcasts.
		if (h.front() != null) {
			int m = mark();
			new ServiceHelper(h.front()).stopTms();
			await(ServiceActions.BROADCAST_SERVER_STOPPED(AppHarness.app()), m);
		}
		delete(mMedia);
	}

	@Test
	public void firstStartAsksWhatToShareRemembersItAndCountsTheSharedMedia() throws Exception {
		int[] before = othersOnSdcard();
		// The share prompt is left open, so this test can answer it itself.
		h.answerSharePrompt = false;
		h.launch();
		h.idleFor(2000);
		ShareSettingsActivity prompt = h.waitFor(ShareSettingsActivity.class);
		((CheckBox) prompt.findViewById(R.id.id_share_settings_videos)).setChecked(false);
		int m = mark();
		h.click(R.id.btnApply);

		Intent done = await(ServiceActions.BROADCAST_SERVER_SCAN_COMPLETE(AppHarness.app()), m);
		// Looked up among all broadcasts, not only those after the mark.
		assertTrue(sent(ServiceActions.BROADCAST_INSTALLATION_COMPLETED(AppHarness.app())) != null);
		assertEquals("started", await(ServiceActions.BROADCAST_SERVER_STARTED(AppHarness.app()), m).getStringExtra("startState"));
		assertEquals("+v|/sdcard", ShareSettingsHelper.getSharePrefs(AppHarness.app(), AppHarness.BSSID));
		// Counts arrive as strings; with, say, 3 music files elsewhere on /sdcard, "5" is
		// expected, adding a.mp3 and b.ogg.
		assertEquals("" + (before[0] + 2), done.getStringExtra("music"));
		assertEquals("" + (before[1] + 1), done.getStringExtra("pictures"));
		assertEquals("0", done.getStringExtra("videos"));
	}

	@Test
	public void leavingTheSharePromptCancelsTheStartAndSavesNothing() throws Exception {
		h.answerSharePrompt = false;
		h.launch();
		h.idleFor(2000);
		h.waitFor(ShareSettingsActivity.class);
		int m = mark();
		// Leaving the prompt with Back gives it no answer.
		h.back();

		Intent error = await(ServiceActions.BROADCAST_SERVER_ERROR(AppHarness.app()), m);
		assertTrue(error.getBooleanExtra("isCanceled", false));
		assertNull(ShareSettingsHelper.getSharePrefs(AppHarness.app(), AppHarness.BSSID));
		assertNull(sent(ServiceActions.BROADCAST_SERVER_STARTED(AppHarness.app())));
		h.idleUntil("the service's shutdown", () -> mShutdownAsked);
		// the splash, in front again, asks for the start anew and is refused while the service stops
		int after = shadowOf(AppHarness.app()).getBroadcastIntents().indexOf(error) + 1;
		assertEquals(AppHarness.app().getString(R.string.server_start_failed),
				await(ServiceActions.BROADCAST_SERVER_ERROR(AppHarness.app()), after).getStringExtra("msg"));
	}

	@Test
	public void statusScreenFromTheNotificationShowsCountsRescansAndOpensAboutWithTheVersionAndHelp() throws Exception {
		int[] before = othersOnSdcard();
		startWithSavedChoice(ShareSettingsHelper.CONTENTDIR_ALL);
		TmsUI ui = statusScreen();
		// othersOnSdcard counts in the order music, pictures, videos, but TmsUI shows music,
		// video, photo, hence before[0], before[2], before[1].
		awaitShown(ui, asList(before[0] + 2, before[2] + 1, before[1] + 1));

		put("Music/e.mp3", "Video/f.mp4");
		h.click(R.id.new_rescan);
		// e.mp3 and f.mp4 add one music file and one video; photos stay the same.
		awaitShown(ui, asList(before[0] + 3, before[2] + 2, before[1] + 1));

		ui.onOptionsItemSelected(new RoboMenuItem(TmsUI.MENU_ABOUT));
		TMSAbout about = h.waitFor(TMSAbout.class);
		// The about screen must show the version the server process reports.
		assertEquals("Server version: " + MediaServer.VERSION,
				((TextView) about.findViewById(R.id.tv_about_serverversion)).getText().toString());
		h.back();
		ui.onOptionsItemSelected(new RoboMenuItem(TmsUI.MENU_HELP));
		assertTrue(AppHarness.texts(h.waitFor(TMSHelp.class).getWindow().getDecorView())
				.contains(AppHarness.app().getString(R.string.tms_hlp_userguide)));
	}

	@Test
	public void sharingChangedOnTheEditScreenAndInTheServerSettingsIsServedAndRememberedAsTicked() throws Exception {
		int[] before = othersOnSdcard();
		startWithSavedChoice(ShareSettingsHelper.CONTENTDIR_ALL);
		h.menu(R.id.settings);
		h.waitFor(SettingsScreen.class);
		h.tapRow(android.R.id.list, AppHarness.app().getString(R.string.settingsScreenItemMediaSharingSetting));
		EditShareSettingsActivity edit = h.waitFor(EditShareSettingsActivity.class);
		// The edit screen opens with the saved all-media choice ticked and remember on.
		assertTrue(box(edit, R.id.id_share_settings_music).isChecked() && box(edit, R.id.id_share_settings_remember).isChecked());
		box(edit, R.id.id_share_settings_music).setChecked(false);
		// With remember off, the new choice is served but not saved, so the prefs for this network
		// read null afterward.
		box(edit, R.id.id_share_settings_remember).setChecked(false);
		int m = mark();
		h.click(R.id.btnApply);
		assertEquals("+m|/sdcard", await(ServiceActions.BROADCAST_SERVER_SHARE_CHANGE(AppHarness.app()), m).getStringExtra("contentdir"));
		// Waits for a scan-complete after the mark with exactly these counts, skipping any that
		// differ; music is 0 now that it is not shared.
		awaitCounts(m, 0, before[1] + 1, before[2] + 1);
		assertNull(ShareSettingsHelper.getSharePrefs(AppHarness.app(), AppHarness.BSSID));

		TmsUI ui = statusScreen();
		ui.onOptionsItemSelected(new RoboMenuItem(TmsUI.MENU_SETTINGS));
		TMSSettings settings = h.waitFor(TMSSettings.class);
		// The server settings screen shows the unsaved choice: music and remember are both
		// unticked.
		assertTrue(!box(settings, R.id.id_share_settings_music).isChecked() && !box(settings, R.id.id_share_settings_remember).isChecked());
		box(settings, R.id.id_share_settings_music).setChecked(true);
		box(settings, R.id.id_share_settings_remember).setChecked(true);
		m = mark();
		h.click(R.id.btnApply);
		assertEquals("+A|/sdcard", await(ServiceActions.BROADCAST_SERVER_SHARE_CHANGE(AppHarness.app()), m).getStringExtra("contentdir"));
		awaitCounts(m, before[0] + 2, before[1] + 1, before[2] + 1);
		assertEquals("+A|/sdcard", ShareSettingsHelper.getSharePrefs(AppHarness.app(), AppHarness.BSSID));
	}

	@Test
	public void renameInTheServerSettingsRestartsTheServerUnderTheNewName() throws Exception {
		startWithSavedChoice(ShareSettingsHelper.CONTENTDIR_ALL);
		TmsUI ui = statusScreen();
		ui.onOptionsItemSelected(new RoboMenuItem(TmsUI.MENU_SETTINGS));
		TMSSettings settings = h.waitFor(TMSSettings.class);
		EditText name = (EditText) settings.findViewById(R.id.txtServerName);
		assertEquals("Phone Media Server", name.getText().toString());
		name.setText("Den Phone");
		settings.findViewById(R.id.btnApply).performClick();
		// Apply opens a confirmation dialog; its positive button confirms the rename, and idling
		// the main looper lets the settings screen finish.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// the settings' result reaches TmsUI as Android hands it on when they finish
		int m = mark();
		shadowOf(ui).receiveResult(shadowOf(ui).getNextStartedActivityForResult().intent,
				shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());

		assertEquals("Den Phone", await(ServiceActions.BROADCAST_SERVER_RESTARTING(AppHarness.app()), m).getStringExtra("friendlyname"));
		Intent started = await(ServiceActions.BROADCAST_SERVER_STARTED(AppHarness.app()), m);
		assertEquals("restarted", started.getStringExtra("startState"));
		// The name is read back from the running server at its RPC URL, not from the app's
		// settings.
		assertEquals("Den Phone", ShareSettingsHelper.GetServerName(started.getStringExtra("rpcUrl")));
	}

	@Test
	public void stopEndsTheServerProcess() throws Exception {
		String rpcUrl = startWithSavedChoice(ShareSettingsHelper.CONTENTDIR_ALL).getStringExtra("rpcUrl");
		// One try with a limit of 1000; the running server answers the version request with its
		// VERSION.
		assertEquals(MediaServer.VERSION, ServiceHelper.sendHttpRequestWithRetries(rpcUrl + "version/", 1000, 1));
		int m = mark();
		new ServiceHelper(h.front()).stopTms();
		Intent stopped = await(ServiceActions.BROADCAST_SERVER_STOPPED(AppHarness.app()), m);

		assertTrue(stopped.getBooleanExtra("stateChanged", false));
		// After the stop, the same request gives null: the process no longer answers.
		assertNull(ServiceHelper.sendHttpRequestWithRetries(rpcUrl + "version/", 1000, 1));
		h.idleUntil("the service's shutdown", () -> mShutdownAsked);
	}

	// ---- helpers ----

	/** Starts the app on a network whose choice is saved; the server starts and the wizard follows. */
	private Intent startWithSavedChoice(String contentdir) {
		// With a choice already saved for the harness's network, the start goes ahead without the
		// share prompt that the first test answers.
		ShareSettingsHelper.saveSharePrefs(AppHarness.app(), AppHarness.BSSID, contentdir, true);
		int m = mark();
		h.launch();
		h.idleFor(2000);
		Intent started = await(ServiceActions.BROADCAST_SERVER_STARTED(AppHarness.app()), m);
		h.waitFor(FirstTimeScreen.class);
		return started;
	}

	/** Opens TmsUI from the server's notification, once it has heard from the server. */
	private TmsUI statusScreen() {
		final NotificationManager nm = (NotificationManager) AppHarness.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits for the notification with id 1, then starts the activity its content intent holds.
		h.idleUntil("the notification", () -> shadowOf(nm).getNotification(1) != null);
		TmsUI ui = (TmsUI) h.start(shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent());
		// a receiver registered after TmsUI's hears the server's answer after TmsUI
		final boolean[] heard = new boolean[1];
		AppHarness.app().registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				heard[0] = true;
			}
		}, new IntentFilter(ServiceActions.BROADCAST_SERVER_STARTED(AppHarness.app())));
		h.idleUntil("TmsUI hears the server", () -> heard[0]);
		return ui;
	}

	private static CheckBox box(Activity a, int id) {
		return (CheckBox) a.findViewById(id);
	}

	/** Waits for a scan, completed after the mark, that counts this music, these pictures and videos. */
	private void awaitCounts(final int mark, int music, int pictures, int videos) {
		// Extras are compared as strings, the form the scan-complete broadcast carries; for
		// example, music 0 becomes "0".
		final List<String> counts = asList("" + music, "" + pictures, "" + videos);
		h.idleUntil("a scan counting " + counts, () -> {
			List<Intent> all = shadowOf(AppHarness.app()).getBroadcastIntents();
			// Only broadcasts from the mark on are looked at, so a scan from before the change
			// cannot match.
			for (int k = mark; k < all.size(); k++) {
				Intent i = all.get(k);
				if (ServiceActions.BROADCAST_SERVER_SCAN_COMPLETE(AppHarness.app()).equals(i.getAction())
						&& counts.equals(asList(i.getStringExtra("music"), i.getStringExtra("pictures"), i.getStringExtra("videos")))) {
					return true;
				}
			}
			return false;
		});
	}

	/** Waits until TmsUI shows these music, video and photo counts. */
	private void awaitShown(final TmsUI ui, final List<Integer> counts) {
		h.idleUntil("counts " + counts, () -> counts.equals(shownCounts(ui)));
	}

	/** The music, video and photo counts TmsUI shows. */
	private static List<Integer> shownCounts(TmsUI ui) {
		List<Integer> counts = new ArrayList<Integer>();
		for (int id : new int[] {R.id.new_musicCount, R.id.new_videoCount, R.id.new_photoCount}) {
			// Parsed with Integer.valueOf, so each count view must hold a plain whole number.
			counts.add(Integer.valueOf(((TextView) ui.findViewById(id)).getText().toString()));
		}
		return counts;
	}

	private void put(String... names) throws IOException {
		for (String name : names) {
			File f = new File(mMedia, name);
			f.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(f);
			// Each file holds its own name in UTF-8, enough to make it non-empty.
			out.write(name.getBytes("UTF-8"));
			out.close();
		}
	}

	private static void delete(File f) {
		// listFiles gives null for a plain file or a missing path, so recursion stops there; each
		// folder is deleted after its contents.
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}

	/** Music, pictures and videos that /sdcard holds outside the test folder, as the server counts them. */
	private int[] othersOnSdcard() {
		int[] counts = new int[3];
		count(new File("/sdcard"), counts);
		return counts;
	}

	private void count(File dir, int[] counts) {
		File[] files = dir.listFiles();
		// Skips the test folder, whose files the tests add themselves, any folder holding a
		// .nomedia file, and paths that cannot be listed.
		if (files == null || dir.equals(mMedia) || new File(dir, ".nomedia").exists()) {
			return;
		}
		for (File f : files) {
			// Names that start with a dot are skipped, both folders and files.
			if (f.isDirectory() && !f.getName().startsWith(".")) {
				count(f, counts);
			} else if (!f.getName().startsWith(".") && MediaServer.typeOf(f.getName()) >= 0) {
				counts[MediaServer.typeOf(f.getName())]++;
			}
		}
	}

	/** The last broadcast sent with this action so far, or null. */
	private static Intent sent(String action) {
		List<Intent> all = shadowOf(AppHarness.app()).getBroadcastIntents();
		// Searches from the end so the latest matching broadcast is returned.
		for (int k = all.size() - 1; k >= 0; k--) {
			if (action.equals(all.get(k).getAction())) {
				return all.get(k);
			}
		}
		return null;
	}

	/** How many broadcasts were sent so far. */
	private static int mark() {
		// The index the next broadcast will take; waits search from here.
		return shadowOf(AppHarness.app()).getBroadcastIntents().size();
	}

	/** Waits for a broadcast with this action sent after the mark, and returns it. */
	private Intent await(final String action, final int mark) {
		final Intent[] found = new Intent[1];
		final String error = ServiceActions.BROADCAST_SERVER_ERROR(AppHarness.app());
		h.idleUntil(action, () -> {
			List<Intent> all = shadowOf(AppHarness.app()).getBroadcastIntents();
			// Takes the first broadcast after the mark that is either the wanted action or a
			// server error, so a failure ends the wait at once.
			for (int k = mark; k < all.size() && found[0] == null; k++) {
				if (action.equals(all.get(k).getAction()) || error.equals(all.get(k).getAction())) {
					found[0] = all.get(k);
				}
			}
			return found[0] != null;
		});
		// If an error came first, this fails with the server's msg in the assertion message.
		assertEquals("server error: " + found[0].getStringExtra("msg"), action, found[0].getAction());
		return found[0];
	}
}
