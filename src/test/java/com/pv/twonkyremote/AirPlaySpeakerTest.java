package com.pv.twonkyremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pv.nmcutil.AppleLdmr;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** J31: a speaker announced on mDNS becomes a renderer, and goes when its service goes. */
@RunWith(RobolectricTestRunner.class)
public class AirPlaySpeakerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void speakerOnMdnsIsAnAppleRendererUntilItsServiceGoes() throws Exception {
		Speaker speaker = new Speaker();
		AppHarness h = new AppHarness(tmp.getRoot());
		h.launch();
		h.waitFor(FirstTimeScreen.class);
		speaker.announce(Speaker.AIRTUNES, "Kitchen", "AA:BB:CC:DD:EE:FF", "AirPort10,115");

		final Map<String, AppleLdmr> speakers = ReflectionHelpers.getField(
				TwonkyRemoteApplication.getInstance().getmMdnsManager(), "mBonjourNameToLdmr");
		h.idleUntil("the speaker", () -> speakers.containsKey("AABBCCDDEEFF@Kitchen"));
		AppleLdmr renderer = speakers.get("AABBCCDDEEFF@Kitchen");
		assertEquals("true", renderer.getProperty("isAppleDevice", 0));
		assertTrue(renderer.getDeviceInfo(), renderer.getDeviceInfo().contains("<friendlyName>Kitchen</friendlyName>"));

		speaker.withdraw();
		h.idleUntil("the speaker gone", () -> speakers.isEmpty());
		speaker.close();
	}
}
