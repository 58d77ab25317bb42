package com.pv.twonkyremote;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The library list's states: an empty folder says so; a server that goes away shows that contact was lost. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class LibraryStatesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Waits until the library list in front shows its one message row, and returns what that row shows. */
	static String message(AppHarness h) {
		h.idleUntil("a message", () -> XferSteps.libraryList(h.front()).getAdapter() instanceof MessageAdapter);
		TextView row = (TextView) XferSteps.libraryList(h.front()).getAdapter().getView(0, null, null);
		return (row.getText().length() > 0 ? row.getText() : row.getHint()).toString();
	}

	@Test
	public void emptyFolderAndLostServerShowTheirMessages() throws Exception {
		AppHarness h = new AppHarness(tmp.getRoot());
		File den = h.server("Den", "Empty/.hidden", "Music/one.mp3");
		h.renderer("Kitchen");
		h.firstRun("Den", "Kitchen");
		XferSteps.open(h, "Empty");
		assertEquals("No items found", message(h));
		h.back();
		XferSteps.open(h, "Music");
		XferSteps.row(h, 0, "one");
		den.renameTo(new File(tmp.getRoot(), "gone"));
		assertEquals("Contact with the media server was lost", message(h));
	}
}
