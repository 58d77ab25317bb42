/*
 * Finishes a first run with Den and Kitchen, then starts the app again and compares the exact
 * screens opened. They must be the splash, SelectServer and SelectRenderer each in mode 2, then
 * home, and home must still show Den and Kitchen as saved.
 */
package com.pv.twonkyremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Started again after the wizard: straight to the home screen through the automatic modes. */
@RunWith(RobolectricTestRunner.class)
public class StartAgainTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void laterStartGoesHomeWithTheSavedServerAndRenderer() throws Exception {
		AppHarness h = new AppHarness(tmp.getRoot());
		h.server("Attic", "Music/a.mp3");
		h.server("Den", "Music/b.mp3");
		h.renderer("Kitchen");
		h.firstRun("Den", "Kitchen");
		// Clearing the recorded screens leaves only those the restart opens for the comparison
		// below.
		h.screens.clear();

		HomeScreen home = h.startAgain();

		assertEquals(Arrays.asList("SplashScreen", "SelectServer ServerSelectionMode=2",
				"SelectRenderer RendererSelectionMode=2", "HomeScreen"), h.screens);
		assertTrue(AppHarness.texts(home.findViewById(R.id.library_header)).contains("Den"));
		// Kitchen must still be the default renderer under index 1 after the restart.
		assertEquals("Kitchen", GlobalDeviceManager.GetDefaultRendererName(1));
	}
}
