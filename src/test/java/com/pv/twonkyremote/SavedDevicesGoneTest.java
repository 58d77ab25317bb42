package com.pv.twonkyremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * A later start when the saved server and renderer are gone: after waiting for them, the
 * automatic modes fall back to the phone's own library and player, say so, and go home.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedDevicesGoneTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void startFallsBackToThePhoneAfterWaiting() throws Exception {
		AppHarness h = new AppHarness(tmp.getRoot());
		h.server("Den", "Music/b.mp3");
		h.renderer("Kitchen");
		h.firstRun("Den", "Kitchen");
		h.leave();
		h.remove("servers/Den");
		h.remove("renderers/Kitchen");
		h.idleFor(1000);

		h.launch();
		h.waitFor(SelectServer.class);
		h.idleFor(20000);
		h.waitFor(SelectRenderer.class);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(h.front().getString(R.string.defaultToLocalLibrary)));
		assertTrue(GlobalDeviceManager.isDefaultServerLocal());
		h.idleFor(30000);
		h.waitFor(HomeScreen.class);
		h.show();
		assertEquals(h.front().getString(R.string.defaultToLocalPlayer) + " " + h.front().getString(R.string.local_player),
				ShadowToast.getTextOfLatestToast());
		assertEquals(h.front().getString(R.string.local_player), GlobalDeviceManager.GetDefaultRendererName(1));
	}
}
