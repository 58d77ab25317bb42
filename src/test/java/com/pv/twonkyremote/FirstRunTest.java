package com.pv.twonkyremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * First run with wifi, from the launcher: the wizard lists the servers, one is picked, then a
 * renderer, and the home screen opens. Also the README's start command: with -Dpv.network=FOLDER
 * it runs on that network (picking its first server and renderer) and prints every screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void wizardSavesTheChosenServerAndRendererForThisNetwork() throws Exception {
		String own = System.getProperty("pv.network");
		AppHarness h = new AppHarness(own != null ? new File(own) : tmp.getRoot());
		String server = "Den", renderer = "Kitchen";
		if (own == null) {
			h.server("Attic", "Music/a.mp3");
			h.server("Den", "Music/b.mp3");
			h.renderer("Hall");
			h.renderer("Kitchen");
		} else {
			String[] names = new File(own, "servers").list();
			Arrays.sort(names);
			server = names[0];
			renderer = getString(R.string.local_player);
		}
		HomeScreen home = h.firstRun(server, renderer);

		assertTrue(Global.isFirstTimeWizardCompleted());
		assertEquals(server, Global.getNetworkBasedPreferenceString("DefaultServerName", null));
		assertEquals(renderer, Global.getNetworkBasedPreferenceString("DefaultAudioPlayerName", null));
		assertEquals(renderer, Global.getNetworkBasedPreferenceString("DefaultVideoPlayerName", null));
		assertEquals(home.getSharedPreferences(Global.NETWORK_PREFS_PREFIX + AppHarness.BSSID, 0).getString("DefaultServerBookmark", null),
				GlobalDeviceManager.GetDefaultServer());
	}

	private static String getString(int id) {
		return AppHarness.app().getString(id);
	}
}
