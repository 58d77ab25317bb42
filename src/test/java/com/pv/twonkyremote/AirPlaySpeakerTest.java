package com.pv.twonkyremote;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.widget.AdapterView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J31: a speaker announced on mDNS is a renderer in the music tab, and goes when its service goes. */
@RunWith(RobolectricTestRunner.class)
public class AirPlaySpeakerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void speakerOnMdnsIsAnAppleRendererUntilItsServiceGoes() throws Exception {
		Speaker speaker = new Speaker();
		AppHarness h = new AppHarness(tmp.getRoot());
		h.server("Den", "Music/b.mp3");
		h.renderer("Hall");
		h.firstRun("Den", "Hall");
		speaker.announce(Speaker.AIRTUNES, "Kitchen", "AA:BB:CC:DD:EE:FF", "AirPort10,115");

		h.playerSettings();
		h.click(R.id.btnMusic);
		final AdapterView<?> list = (AdapterView<?>) h.front().findViewById(R.id.deviceList);
		h.idleUntil("the speaker listed", () -> row(list, "Kitchen") >= 0);
		h.show();
		Cursor c = (Cursor) list.getItemAtPosition(row(list, "Kitchen"));
		assertEquals("true", c.getString(c.getColumnIndex("isAppleDevice")));

		speaker.withdraw();
		h.idleUntil("the speaker gone", () -> row(list, "Kitchen") < 0);
		h.show();
		speaker.close();
	}

	/** The position of the renderer named name in the list's cursor, or -1. */
	private static int row(AdapterView<?> list, String name) {
		for (int k = 0; k < list.getCount(); k++) {
			Cursor c = (Cursor) list.getItemAtPosition(k);
			if (name.equals(c.getString(c.getColumnIndex("friendlyName")))) {
				return k;
			}
		}
		return -1;
	}
}
