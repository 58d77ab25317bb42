/*
 * Serves Attic and Den with one renderer and finishes the first run with Den. It then switches the
 * media library to Attic through the settings row, SelectServer and Next, and checks the settings
 * row, the saved DefaultServerName preference and the home screen's library header. Last, it
 * replaces the wifi connection info with an empty ShadowWifiInfo and expects a tap on the same row
 * to open ErrorDialogActivity titled noWiFiErrorTitle.
 */
package com.pv.twonkyremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Settings → media library: another server becomes the default, and the home screen browses it;
 * without a wifi connection a row shows the no-wifi dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsServerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void anotherServerChosenInSettingsBecomesTheDefault() throws Exception {
		AppHarness h = new AppHarness(tmp.getRoot());
		h.server("Attic", "Music/a.mp3");
		h.server("Den", "Music/b.mp3");
		h.renderer("Kitchen");
		h.firstRun("Den", "Kitchen");

		h.menu(R.id.settings);
		h.waitFor(SettingsScreen.class);
		// The row is found by its text, which names the server chosen in the first run.
		h.tapRow(android.R.id.list, "Connected to Den");
		h.waitFor(SelectServer.class);
		h.tapRow(R.id.deviceList, "Attic");
		h.show();
		h.click(R.id.btnNext);
		SettingsScreen settings = h.waitFor(SettingsScreen.class);
		h.show();
		// The expected entry is the settings row's texts as AppHarness.texts renders them.
		assertTrue(AppHarness.texts(settings.getListView()).contains("[Media library | Connected to Attic]"));
		assertEquals("Attic", Global.getNetworkBasedPreferenceString("DefaultServerName", null));

		// Back from settings returns to a HomeScreen, whose header must now name Attic.
		h.back();
		HomeScreen home = h.waitFor(HomeScreen.class);
		h.show();
		assertTrue(AppHarness.texts(home.findViewById(R.id.library_header)).contains("Attic"));

		// wifi on but not connected (no BSSID): a tap on a row tells so
		h.menu(R.id.settings);
		h.waitFor(SettingsScreen.class);
		// The connection info is replaced only after the settings screen is up, so the earlier
		// steps ran with wifi connected.
		shadowOf((WifiManager) AppHarness.app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(ShadowWifiInfo.newInstance());
		h.tapRow(android.R.id.list, "Connected to Attic");
		h.waitFor(ErrorDialogActivity.class);
		assertEquals(home.getString(R.string.noWiFiErrorTitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
