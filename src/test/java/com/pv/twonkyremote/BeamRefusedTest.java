package com.pv.twonkyremote;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.pv.beam.GenericBeamIntentFilter;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * A shared file that is not audio, video or image is refused with its message, and the app does not
 * start: a text file by the beam handler, a file of an unknown type by the intent filter itself.
 */
@RunWith(RobolectricTestRunner.class)
public class BeamRefusedTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void notAMediaFileIsRefused() throws Exception {
		AppHarness h = new AppHarness(tmp.newFolder("net"));
		String refused = AppHarness.app().getString(R.string.unrecognized_content);

		File notes = tmp.newFile("notes.txt");
		XferSteps.write(notes, 100);
		h.start(share(notes));
		h.idleUntil("the refusal", () -> h.front() == null);
		assertEquals(refused, ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("GenericBeamIntentFilter", "BeamURIHandler"), h.screens);

		ShadowToast.reset();
		h.screens.clear();
		h.start(share(new File(tmp.getRoot(), "data.qqq")));
		h.idleUntil("the refusal", () -> h.front() == null);
		assertEquals(refused, ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("GenericBeamIntentFilter"), h.screens);
	}

	private static Intent share(File f) {
		return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f))
				.setComponent(new ComponentName(AppHarness.app(), GenericBeamIntentFilter.class));
	}
}
