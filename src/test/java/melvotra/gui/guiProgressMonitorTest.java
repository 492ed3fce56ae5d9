/*
 * Tests a progress popup that appears only after a delay. Each test builds a TaskProgress and
 * hands it to a guiProgressMonitor with a title and a delay in milliseconds, then calls begin. It
 * then polls the open windows for a dialog with that title. Swing state is read inside
 * invokeAndWait, so the checks run on the event thread. The class timeout ends any test that runs
 * past 20 seconds.
 */
package melvotra.gui;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import melvotra.util.TaskProgress;

/** Delayed progress popup. */
@Timeout(20)
class guiProgressMonitorTest {

	@BeforeAll
	static void needsDisplay() {
		// Skips every test in the class when no display is available, since no dialog could be
		// shown.
		assumeFalse(GraphicsEnvironment.isHeadless());
	}

	private static guiDialog showing(String title) {
		// Returns the first showing guiDialog with a matching title, or null; hidden windows are
		// passed over.
		return (guiDialog)Arrays.stream(Window.getWindows())
				.filter(w -> w.isShowing() && w instanceof guiDialog && title.equals(((guiDialog)w).getTitle()))
				.findFirst().orElse(null);
	}

	private static <T> List<T> find(Container c, Class<T> cls, List<T> out) {
		for (Component k : c.getComponents()) {
			if (cls.isInstance(k)) out.add(cls.cast(k));
			// Recurses into nested containers, so components inside panels are found; a matching
			// component that is also a container is both added and searched.
			if (k instanceof Container) find((Container)k, cls, out);
		}
		return out;
	}

	@Test
	void popupAfterDelayShowsProgressAndCancels() throws Exception {
		TaskProgress task = new TaskProgress();
		task.setMessage("Loading parts");
		task.setProgress(3, 10);
		guiProgressMonitor mon = new guiProgressMonitor(null, "Busy", false, task, 300);
		mon.begin();
		// 100 ms is well inside the 300 ms delay, so no dialog should be showing yet.
		Thread.sleep(100);
		assertNull(showing("Busy"));
		guiDialog dlg;
		while ((dlg = showing("Busy")) == null) Thread.sleep(20);
		task.setProgress(4, 10);
		// Gives the monitor time to pick up progress 4 of 10 before the bar is read.
		Thread.sleep(200);
		final guiDialog d = dlg;
		SwingUtilities.invokeAndWait(() -> {
			JProgressBar bar = find(d, JProgressBar.class, new ArrayList<>()).get(0);
			assertEquals(4, bar.getValue());
			assertEquals(10, bar.getMaximum());
			assertTrue(find(d, guiLabel.class, new ArrayList<>()).stream().anyMatch(l -> "Loading parts".equals(l.getText())));
			// The click runs on the event thread and is expected to stop the task and close the
			// dialog before invokeAndWait returns.
			d.getButton(guiDialog.CANCEL).doClick();
		});
		assertFalse(task.isRunning());
		assertNull(showing("Busy"));
		mon.end();
	}

	@Test
	void indeterminateTaskShowsItsMessage() throws Exception {
		TaskProgress task = new TaskProgress();
		task.setMessage("Counting parts");
		// A delay of 0 shows the popup at once; setProgress is never called, so the bar is
		// expected to be indeterminate.
		guiProgressMonitor mon = new guiProgressMonitor(null, "Counting", false, task, 0);
		mon.begin();
		guiDialog dlg;
		while ((dlg = showing("Counting")) == null) Thread.sleep(20);
		final guiDialog d = dlg;
		SwingUtilities.invokeAndWait(() -> {
			assertTrue(find(d, JProgressBar.class, new ArrayList<>()).get(0).isIndeterminate());
			assertTrue(find(d, guiLabel.class, new ArrayList<>()).stream().anyMatch(l -> "Counting parts".equals(l.getText())));
		});
		mon.end();
	}

	@Test
	void endBeforeDelayShowsNothing() throws Exception {
		guiProgressMonitor mon = new guiProgressMonitor(null, "Quick", false, new TaskProgress(), 200);
		mon.begin();
		mon.end();
		// Waits well past the 200 ms delay; the empty invokeAndWait then drains events queued
		// before it, so a popup shown late would still be caught.
		Thread.sleep(500);
		SwingUtilities.invokeAndWait(() -> {});
		assertNull(showing("Quick"));
	}
}
