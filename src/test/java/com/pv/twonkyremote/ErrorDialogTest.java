package com.pv.twonkyremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;

import com.pv.TMS.service.ShareSettingsActivity;
import com.pv.nmc.tm_dms_cp_j;
import com.pv.tmsutil.ServiceActions;
import com.pv.types.tm_string_class_j;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * An error opens the error dialog: the phone's media server could not start (its share prompt was
 * left), so the splash offers Quit and Retry. Retry asks the server to start again; Quit exits:
 * renderers and NMC stopped, every screen finished, the media server told to stop, DownloadService
 * unbound, and then System.exit, which the run stops right before (see LastStepBeforeExit).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ErrorDialogTest.LastStepBeforeExit.class)
public class ErrorDialogTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The actions of the intents the app sent to its services. */
	private static final List<String> toService = new ArrayList<String>();

	@Test
	public void serverErrorOffersRetryThatRetriesAndQuitThatExits() throws Exception {
		AppHarness h = new AppHarness(tmp.getRoot());
		h.answerSharePrompt = false;
		// the service ends the process when it gives up (ACTION_SHUTDOWN): kept from it here
		AppHarness.keepFromService = i -> {
			toService.add(i.getAction());
			return ServiceActions.ACTION_SHUTDOWN(AppHarness.app()).equals(i.getAction());
		};
		Activity splash = h.launch();
		h.idleFor(2000);
		h.waitFor(ShareSettingsActivity.class);
		h.back();
		AlertDialog dialog = serverNotStarted(h, null);

		int starts = startRequests();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // Retry
		h.idleUntil("the server asked to start again", () -> startRequests() == starts + 1);
		dialog = serverNotStarted(h, dialog);
		List<Activity> screens = new ArrayList<Activity>();
		screens.add(splash);
		screens.add(h.front());

		LastStepBeforeExit.armed = true;
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Quit
		Throwable exit = null;
		try {
			h.step();
		} catch (Throwable t) {
			exit = t;
		}
		while (exit != null && !(exit instanceof ExitReached)) {
			exit = exit.getCause();
		}
		assertNotNull("the exit path ran up to System.exit", exit);
		for (Activity a : screens) {
			assertTrue(a + " finished", a.isFinishing());
		}
		assertEquals(11, tm_dms_cp_j.tm_dmscp_ioctl_jni(0, "GetNMCVersion", 0, new tm_string_class_j(""))); // NMC shut down
		h.step(); // the service gets what was sent to it before the exit
		assertTrue(toService.contains(ServiceActions.ACTION_STOP_TMS(AppHarness.app())));
		assertTrue(shadowOf(AppHarness.app()).getUnboundServiceConnections().contains(AppHarness.app()));
	}

	/** How many times the app has asked the media-server service to start. */
	private static int startRequests() {
		return (int) toService.stream().filter(ServiceActions.ACTION_START_TMS(AppHarness.app())::equals).count();
	}

	/** Waits for the splash's "server not started" dialog (a new one, not before). */
	private static AlertDialog serverNotStarted(AppHarness h, AlertDialog before) {
		String title = AppHarness.app().getString(R.string.unableToStartTmsTitle);
		h.idleUntil("the server error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(AppHarness.app().getString(R.string.btnQuit), d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals(AppHarness.app().getString(R.string.btnRetry), d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		return d;
	}

	static class ExitReached extends Error {
	}

	/**
	 * The last step of the exit path before System.exit is CacheFileAccessor.clearCacheStatic (in
	 * CleanupBeforeExit, after the renderers, NMC, the screens, the media server and the download
	 * service). Once armed, it runs and then, while the app is exiting, stops the run there.
	 */
	@Implements(value = CacheFileAccessor.class, isInAndroidSdk = false)
	public static class LastStepBeforeExit {
		static boolean armed;

		@Implementation
		protected static void clearCacheStatic() {
			reflector(Real.class).clearCacheStatic();
			if (armed && TwonkyRemoteApplication.getInstance().bExiting) {
				armed = false;
				throw new ExitReached();
			}
		}

		@ForType(CacheFileAccessor.class)
		interface Real {
			@Static
			@Direct
			void clearCacheStatic();
		}
	}
}
