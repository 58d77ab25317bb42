/*
 * Finishes a first run with Den and the local player, named by R.string.local_player, then opens
 * StartupWizard directly by its explicit intent. It checks that the wizard's frame first shows
 * firstTimeMessage and, after Next, shows scanningForSources without firstTimeMessage.
 */
package com.pv.twonkyremote;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The startup wizard, opened by its explicit intent: the first message, then the scanning page. */
@RunWith(RobolectricTestRunner.class)
public class StartupWizardTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void wizardShowsItsPagesInTurn() throws Exception {
		AppHarness h = new AppHarness(tmp.getRoot());
		h.server("Den", "Music/a.mp3");
		HomeScreen home = h.firstRun("Den", AppHarness.app().getString(R.string.local_player));
		StartupWizard wizard = (StartupWizard) h.start(new Intent(home, StartupWizard.class));
		h.step();
		h.show();
		// The frame is looked up once and read again after Next, so the second page must replace
		// the contents of the same view.
		View frame = wizard.findViewById(R.id.empty_linear_layout_frame);
		assertTrue(AppHarness.texts(frame).contains(wizard.getString(R.string.firstTimeMessage)));

		h.click(R.id.ButtonWizardNext);
		h.show();
		List<String> page = AppHarness.texts(frame);
		assertTrue(page.contains(wizard.getString(R.string.scanningForSources)));
		assertFalse(page.contains(wizard.getString(R.string.firstTimeMessage)));
	}
}
