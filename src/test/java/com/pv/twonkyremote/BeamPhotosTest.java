/*
 * Beams photos to a renderer other than the music default. During setup, the player settings put
 * Frame in slot 3 while Box stays the first-run renderer. A VIEW of a file URI is queued as that
 * URI string. Two content URIs shared in one SEND_MULTIPLE replace it and are queued as plain file
 * paths. Both times the photo queue must point at the slot 3 renderer.
 */
package com.pv.twonkyremote;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.pv.beam.GenericBeamIntentFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A photo viewed with the app (VIEW), then two photos shared at once (SEND_MULTIPLE), go to the photo renderer. */
@RunWith(RobolectricTestRunner.class)
public class BeamPhotosTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * A fixed path on the emulated /sdcard, outside the temporary folder, so the After method has
	 * to remove it.
	 */
	private final File dir = new File("/sdcard/XferBeamPhotos");
	private final File[] photos = { new File(dir, "XferP1.jpg"), new File(dir, "XferP2.jpg"), new File(dir, "XferP3.jpg") };

	@After
	public void clean() {
		for (File f : photos) {
			f.delete();
		}
		// Runs after the files are deleted, since File.delete on a directory succeeds only when it
		// is empty.
		dir.delete();
	}

	@Test
	public void viewedAndSharedPhotosGoToThePhotoRenderer() throws Exception {
		for (File f : photos) {
			XferSteps.write(f, 5000);
		}
		AppHarness h = new AppHarness(tmp.getRoot());
		h.server("Shelf", "Pictures/a.jpg");
		h.renderer("Box");
		h.renderer("Frame");
		h.firstRun("Shelf", "Box");
		// These steps pick Frame for photos; the slot 3 assertions below depend on them.
		h.playerSettings();
		h.click(R.id.btnPhotos);
		h.tapRow(R.id.deviceList, "Frame");
		h.click(R.id.btnNext);
		h.waitFor(SettingsScreen.class);
		h.leave();

		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(photos[0]), "image/jpeg")
				.setComponent(new ComponentName(AppHarness.app(), GenericBeamIntentFilter.class));
		h.start(view);
		h.waitFor(RemotePhoto.class);
		h.show();
		RendererQueue q = TwonkyRemoteApplication.getInstance().getCurrentRendererQueue(RendererQueue.QueueType.PHOTOS);
		assertEquals("Frame", GlobalDeviceManager.GetDefaultRendererName(3));
		assertEquals(GlobalDeviceManager.GetDefaultRenderer(3), q.GetRendererBookmark());
		assertEquals(Arrays.asList(Uri.fromFile(photos[0]).toString()), XferSteps.queued(q));

		ArrayList<Uri> two = new ArrayList<Uri>(Arrays.asList(XferSteps.OtherApp.share(photos[1], "image/jpeg"),
				XferSteps.OtherApp.share(photos[2], "image/jpeg")));
		// Unlike the VIEW above, no component is set on this intent.
		h.start(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, two));
		// Waits for exactly two entries so the queue is not read before both shared photos are
		// added.
		h.idleUntil("the shared photos queued", () -> XferSteps.queued(q).size() == 2);
		h.waitFor(RemotePhoto.class);
		h.show();
		// The shared content URIs are queued as their file paths, and the earlier VIEW entry is no
		// longer there.
		assertEquals(Arrays.asList(photos[1].getPath(), photos[2].getPath()), XferSteps.queued(q));
		assertEquals(GlobalDeviceManager.GetDefaultRenderer(3), q.GetRendererBookmark());
	}

}
