package com.pv.twonkyremote;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Beam-to from the mini player: the network's renderers are listed (not the phone's own); a tap
 * makes one the default for the tab's media type only, and the mini player shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class BeamToTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void tappedRendererBecomesTheDefaultForTheMediaType() throws Exception {
		AppHarness h = new AppHarness(tmp.getRoot());
		h.server("Den", "Music/One.mp3");
		h.renderer("Kitchen");
		h.renderer("Hall");
		PlaySteps.home(h);

		h.click(R.id.btnBeam);
		final BeamTo beam = h.waitFor(BeamTo.class);
		final ListView list = (ListView) beam.findViewById(R.id.beamto_list);
		h.idleUntil("the renderers", () -> list.getChildCount() == 2);
		h.show();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(PlaySteps.text(beam, R.id.library_item_title, list.getChildAt(i)));
		}
		Collections.sort(names);
		assertEquals(Arrays.asList("Hall", "Kitchen"), names);

		h.tapRow(R.id.beamto_list, "Hall");
		final HomeScreen home = h.waitFor(HomeScreen.class);
		assertEquals("Hall", GlobalDeviceManager.GetDefaultRendererName(1));
		assertEquals("Kitchen", GlobalDeviceManager.GetDefaultRendererName(2));
		h.idleUntil("Hall in the mini player", () -> PlaySteps.text(home, R.id.devicetitle).equals("Hall"));
	}
}
