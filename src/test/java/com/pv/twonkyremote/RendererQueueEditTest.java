package com.pv.twonkyremote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Editing the queue: a row dragged by its grabber, one deleted, the rest shuffled; Done puts the
 * renderer's queue in the order the screen showed, and the queue list shows it too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class RendererQueueEditTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void doneAppliesTheEditedOrderOnTheRenderer() throws Exception {
		AppHarness h = new AppHarness(tmp.getRoot());
		final PlaySteps.Probe kitchen = PlaySteps.queueAll(h, "A", "B", "C", "D", "E");
		h.click(R.id.btnQueue);
		h.waitFor(RendererQueueList.class);
		h.click(R.id.btnEditImage);
		final RendererQueueEdit edit = h.waitFor(RendererQueueEdit.class);
		final ListView list = edit.getListView();
		h.idleUntil("the rows", () -> list.getChildCount() == 5);

		PlaySteps.dragRow(list, 0, 2);
		h.step();
		assertEquals(Arrays.asList("C", "B", "A", "D", "E"), PlaySteps.rows(list));
		XferSteps.row(h, android.R.id.list, "D").findViewById(R.id.deleteItemButton).performClick();
		h.step();
		assertEquals(Arrays.asList("C", "B", "A", "E"), PlaySteps.rows(list));
		h.click(R.id.btnShuffleEdit);
		List<String> order = PlaySteps.rows(list);
		h.show();

		h.click(R.id.btnDoneEdit);
		final RendererQueueList queue = h.waitFor(RendererQueueList.class);
		// as the phone does, the editor's result goes to the list that started it
		shadowOf(queue).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), null);
		h.idleUntil("the edited order", () -> kitchen.queue().equals(order) && PlaySteps.rows(queue.getListView()).equals(order));
		h.show();
	}
}
