/*
 * Sets up one server and two renderers and finishes the first run with Kitchen. On the player
 * settings screen it picks Local Player under Music and Hall under Video and leaves photos alone.
 * After Next it reads back the saved network-based preferences and GlobalDeviceManager's default
 * renderers.
 */
package com.pv.twonkyremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings → player: a renderer per media type through the tabs, the phone's own for music. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRendererTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void eachTabSavesItsOwnRenderer() throws Exception {
		AppHarness h = new AppHarness(tmp.getRoot());
		h.server("Den", "Music/b.mp3");
		h.renderer("Hall");
		h.renderer("Kitchen");
		h.firstRun("Den", "Kitchen");

		SelectRenderer select = h.playerSettings();
		h.click(R.id.btnMusic);
		h.tapRow(R.id.deviceList, "Local Player");
		h.click(R.id.btnVideo);
		h.tapRow(R.id.deviceList, "Hall");
		h.show();
		// With a different renderer per type, the All Content view shows the variousPlayers string
		// instead of one renderer's name.
		h.click(R.id.btnAllContent);
		h.show();
		assertEquals(select.getString(R.string.variousPlayers), ((android.widget.TextView) select.findViewById(R.id.selectedPlayer)).getText().toString());
		h.click(R.id.btnNext);
		h.waitFor(SettingsScreen.class);

		assertEquals("Local Player", Global.getNetworkBasedPreferenceString("DefaultAudioPlayerName", null));
		assertEquals("Hall", Global.getNetworkBasedPreferenceString("DefaultVideoPlayerName", null));
		// Photos were never touched, so they keep Kitchen from the first run.
		assertEquals("Kitchen", Global.getNetworkBasedPreferenceString("DefaultPhotoPlayerName", null));
		// The Local Player choice resolves, for index 1, to the application's local video renderer
		// bookmark, which must differ from Hall under index 2.
		assertEquals(TwonkyRemoteApplication.getInstance().getLocalVideoRendererBookmark(), GlobalDeviceManager.GetDefaultRenderer(1));
		assertNotEquals(GlobalDeviceManager.GetDefaultRenderer(1), GlobalDeviceManager.GetDefaultRenderer(2));
	}
}
