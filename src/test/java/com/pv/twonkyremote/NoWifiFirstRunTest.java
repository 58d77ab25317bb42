/*
 * Launches with wifi reported off and follows the first-run screen to its no-wifi dialog.
 * Answering No finishes that screen and starts the splash again with the declined flag set. Then
 * the home screen comes up with the phone's own library as the default server and the local player
 * as the music renderer. The dialog appears only after the screen's timeout, which the test idles
 * through.
 */
package com.pv.twonkyremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * First run without wifi: instructions, then the no-wifi dialog; No returns to the splash, which
 * goes on with the phone's own library and player.
 */
@RunWith(RobolectricTestRunner.class)
public class NoWifiFirstRunTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void decliningWifiRestartsTheSplashForLocalDevices() throws Exception {
		AppHarness h = new AppHarness(tmp.getRoot());
		h.server("Den", "Music/b.mp3");
		// Set before launch so that the first-run screen starts without wifi.
		AppHarness.wifi(false);
		h.launch();
		FirstTimeScreen first = h.waitFor(FirstTimeScreen.class);
		h.click(R.id.splashScreenButton);
		h.show();
		assertEquals(View.VISIBLE, first.findViewById(R.id.libraryWizardInstruction).getVisibility());
		// Without wifi the device list stays invisible and only the library instructions show.
		assertEquals(View.INVISIBLE, first.findViewById(R.id.device_list_panel).getVisibility());

		// Idles for the screen's own timeout constant, after which the dialog must be showing.
		h.idleFor(FirstTimeScreen.NO_WIFI_ERROR_DIALOG_TIMEOUT);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(first.getString(R.string.noWiFiErrorTitle), shadowOf(dialog).getTitle().toString());
		// The negative button is the dialog's No.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		SplashScreen splash = h.waitFor(SplashScreen.class);
		h.show();
		// The restarted splash carries USER_DECLINED_WIFI as true; the default false in the lookup
		// makes a missing extra fail.
		assertTrue(splash.getIntent().getBooleanExtra(FirstTimeScreen.USER_DECLINED_WIFI, false));
		assertTrue(first.isFinishing());

		h.waitFor(HomeScreen.class);
		h.show();
		assertTrue(GlobalDeviceManager.isDefaultServerLocal());
		// The music renderer, type 1, is named after the local player string.
		assertEquals(first.getString(R.string.local_player), GlobalDeviceManager.GetDefaultRendererName(1));
	}
}
