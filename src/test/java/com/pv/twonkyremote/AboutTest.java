/*
 * Walks with AppHarness from first run through Settings to the About screen, and checks its title,
 * its logo view and both version texts. The library version is fetched directly through
 * tm_dms_cp_j's ioctl with GetNMCVersion and compared with what the screen shows.
 */
package com.pv.twonkyremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.pv.nmc.tm_dms_cp_j;
import com.pv.types.tm_string_class_j;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** About, from Settings: the app's version (name - code) and the control-point library's version. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aboutShowsTheAppAndLibraryVersions() throws Exception {
		AppHarness h = new AppHarness(tmp.getRoot());
		// First run needs a server to pick, so one is made with a file.
		h.server("Den", "Music/a.mp3");
		h.firstRun("Den", AppHarness.app().getString(R.string.local_player));
		h.menu(R.id.settings);
		h.waitFor(SettingsScreen.class);
		h.tapRow(android.R.id.list, "About");
		About about = h.waitFor(About.class);
		h.show();
		assertEquals("About Media Remote", PlaySteps.text(about, R.id.about_version));
		ImageView logo = (ImageView) about.findViewById(R.id.about_background);
		assertTrue(logo instanceof TwonkyAboutView);
		// The logo must be a TwonkyAboutView whose drawable was made from the logo_about resource.
		assertEquals(R.drawable.logo_about, shadowOf(logo.getDrawable()).getCreatedFromResId());
		assertEquals("1.0 - 1", PlaySteps.text(about, R.id.about_appversion));
		tm_string_class_j lib = new tm_string_class_j("");
		// The ioctl fills lib.Value and must return 0; the non-empty check keeps the comparison
		// below from passing on two empty texts.
		assertEquals(0, tm_dms_cp_j.tm_dmscp_ioctl_jni(0, "GetNMCVersion", 0, lib));
		assertFalse(lib.Value.isEmpty());
		assertEquals(lib.Value, PlaySteps.text(about, R.id.about_libversion));
	}
}
