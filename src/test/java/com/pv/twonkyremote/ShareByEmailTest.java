/*
 * Serves two photos from Shelf and picks Share by email from each one's context menu in the photos
 * tab. The first photo has 30000 random bytes; it must start an ACTION_CHOOSER wrapping
 * ACTION_SEND whose stream is a file under Global.DEFAULT_CACHE_FOLDER with the same bytes. The
 * second is one byte past 5 MiB; it must show the size-over toast and start nothing.
 * CacheFileAccessor.clearCacheStatic runs both before the test and after it.
 */
package com.pv.twonkyremote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** A photo shared by email is downloaded to the share cache and handed to ACTION_SEND; one over the size limit is refused. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ShareByEmailTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void clean() {
		CacheFileAccessor.clearCacheStatic();
	}

	@Test
	public void photoGoesToTheMailAppAndALargeOneIsRefused() throws Exception {
		clean();
		AppHarness h = new AppHarness(tmp.getRoot());
		File shelf = h.server("Shelf");
		byte[] cat = XferSteps.write(new File(shelf, "Pictures/XferCat.jpg"), 30000);
		// 5 * 1024 * 1024 + 1 is 5242881 bytes.
		XferSteps.write(new File(shelf, "Pictures/XferHuge.jpg"), 5 * 1024 * 1024 + 1);
		h.renderer("Box");
		h.firstRun("Shelf", "Box");
		h.click(R.id.photos_tab);
		XferSteps.open(h, "Pictures");

		XferSteps.contextMenu(h, 0, "XferCat", R.string.shareByEmail);
		// the mail chooser is another app's screen: it is watched for here, not followed
		long end = System.currentTimeMillis() + AppHarness.WAIT_MS;
		while (shadowOf(h.front()).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
		Intent chooser = shadowOf(h.front()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("XferCat", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The shared file's path comes from the EXTRA_STREAM URI, and its name must begin with the
		// photo's title and a dot.
		File shared = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(shared.getPath(), shared.getPath().startsWith(Global.DEFAULT_CACHE_FOLDER) && shared.getName().startsWith("XferCat."));
		// The bytes must equal those XferSteps.write returned when it made the photo.
		assertArrayEquals(cat, XferSteps.read(shared));

		XferSteps.contextMenu(h, 0, "XferHuge", R.string.shareByEmail);
		String refused = h.front().getString(R.string.err_shareByEmail_size_over);
		h.idleUntil("the refusal", () -> refused.equals(ShadowToast.getTextOfLatestToast()));
		h.step();
		// The chooser was already taken off the started-activity queue above, so any intent found
		// here would come from the oversized photo.
		assertEquals(null, shadowOf(h.front()).getNextStartedActivity());
	}
}
