/*
 * Serves one folder to the phone's own player, opens Help from the home menu, compares its two
 * text views with their string resources, and checks that Back returns to HomeScreen.
 */
package com.pv.twonkyremote;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Help, from the home screen's menu: the title and the user guide. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void helpFromTheMenuShowsTheUserGuide() throws Exception {
		AppHarness h = new AppHarness(tmp.getRoot());
		h.server("Den", "Music/a.mp3");
		// With the local player as the renderer, no network renderer has to be set up.
		h.firstRun("Den", AppHarness.app().getString(R.string.local_player));
		h.menu(R.id.help);
		Help help = h.waitFor(Help.class);
		h.show();
		assertEquals(help.getString(R.string.hlp_title), PlaySteps.text(help, R.id.tv_help_title));
		assertEquals(help.getString(R.string.hlp_userguide), PlaySteps.text(help, R.id.tv_help_userguide));
		h.back();
		h.waitFor(HomeScreen.class);
	}
}
