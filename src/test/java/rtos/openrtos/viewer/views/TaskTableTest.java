/*
 * Tests the Task View against example sessions: names, priorities and states of a stopped target,
 * stack checking switched from the context menu, another debugger's suspended launch beside the
 * gdb one, and a fresh read of the next ELF once a session ends. Each test opens an
 * ExampleSession, launches, and reads columns by heading. The context menu is driven by sending
 * Show, Selection and Hide events straight to the widgets.
 */
package rtos.openrtos.viewer.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rtos.openrtos.viewer.ExampleSession.column;
import static rtos.openrtos.viewer.ExampleSession.headings;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.Test;

import rtos.openrtos.viewer.ExampleSession;
import rtos.openrtos.viewer.example.ViewerExample;

class TaskTableTest {

	@Test
	void listsTheTasksOfTheStoppedTarget() throws Exception {
		try (ExampleSession xSession = new ExampleSession(ExampleSession.sFullBuild)) {
			xSession.vLaunch();
			Table xTasks = xSession.xTable("Task View");
			// Rows are sorted by Task Name, and Priority/actual is read in that same row order.
			assertEquals(List.of("Blink", "Control", "IDLE", "Logger", "Monitor", "Receiver", "Sender"), column(xTasks, "Task Name"));
			assertEquals(List.of("2", "3", "0", "1", "1", "3", "1"), column(xTasks, "Priority/actual"));
		}
	}

	@Test
	void readsTheGdbSessionBesideASuspendedLaunchOfAnotherDebugger() throws Exception {
		// Constructing a ViewerExample makes sure a DebugPlugin exists, installing the example's
		// launch manager when none is set, so its targets can be passed on below.
		new ViewerExample();
		ILaunchManager xExampleManager = DebugPlugin.getDefault().getLaunchManager();
		AtomicBoolean bOtherTerminated = new AtomicBoolean(false);
		ILaunch xOtherLaunch = ViewerExample.xStandIn(ILaunch.class, (sMethod, aArgs) -> "getChildren".equals(sMethod) ? new Object[0] : null);
		IDebugTarget xOther = ViewerExample.xStandIn(IDebugTarget.class, (sMethod, aArgs) -> switch (sMethod) {
			case "isSuspended" -> true;
			case "isTerminated" -> bOtherTerminated.get();
			case "getLaunch" -> xOtherLaunch;
			default -> null;
		});
		// This manager lists the example's targets, fetched at each call, plus the other
		// debugger's target, which is suspended but whose launch has no children and so no
		// GDBProcess.
		ILaunchManager xManager = ViewerExample.xStandIn(ILaunchManager.class, (sMethod, aArgs) -> "getDebugTargets".equals(sMethod)
				? Stream.concat(Stream.of(xExampleManager.getDebugTargets()), Stream.of(xOther)).toArray(IDebugTarget[]::new) : null);
		new DebugPlugin() {
			@Override
			public ILaunchManager getLaunchManager() {
				return xManager;
			}
		};
		try (ExampleSession xSession = new ExampleSession(ExampleSession.sFullBuild)) {
			xSession.vLaunch();
			assertEquals(7, xSession.xTable("Task View").getItemCount());
			assertEquals(3, xSession.xTable("Queue View").getItemCount());
		} finally {
			// Later sessions keep this plugin, whose manager still lists the other target, so it
			// is marked terminated once this test ends.
			bOtherTerminated.set(true);
		}
	}

	@Test
	void showsTheStateOfEachTask() throws Exception {
		try (ExampleSession xSession = new ExampleSession(ExampleSession.sFullBuild)) {
			xSession.vLaunch();
			assertEquals(List.of("DELAYING", "RUNNING", "READY", "READY", "SUSPENDED", "BLOCKED", "BLOCKED"),
					column(xSession.xTable("Task View"), "State"));
		}
	}

	@Test
	void togglesStackCheckingFromTheContextMenu() throws Exception {
		try (ExampleSession xSession = new ExampleSession(ExampleSession.sFullBuild)) {
			xSession.vLaunch();
			Table xTasks = xSession.xTable("Task View");
			List<String> xOff = Collections.nCopies(7, "Off");
			assertEquals(xOff, column(xTasks, "Min Free Stack"));

			vChooseFromContextMenu(xTasks, "Toggle Stack Checking");
			assertEquals(List.of("160", "40", ">256", "100", "200", "48", "120"), column(xTasks, "Min Free Stack"));

			vChooseFromContextMenu(xTasks, "Toggle Stack Checking");
			assertEquals(xOff, column(xTasks, "Min Free Stack"));

			// Chosen while the target runs, it shows at the next stop, also after a CREATE with no
			// RESUME behind it.
			xSession.vResume();
			vChooseFromContextMenu(xTasks, "Toggle Stack Checking");
			DebugPlugin.getDefault().fireDebugEventSet(new DebugEvent[] { new DebugEvent(new Object(), DebugEvent.CREATE) });
			xSession.vSuspend();
			assertEquals(List.of("160", "40", ">256", "100", "200", "48", "120"), column(xTasks, "Min Free Stack"));
			vChooseFromContextMenu(xTasks, "Toggle Stack Checking");
		}
	}

	private static void vChooseFromContextMenu(Table xTable, String sItem) {
		Menu xMenu = xTable.getMenu();
		// Show is sent first and Hide last, as around a real popup, with Selection sent to each
		// item whose text matches.
		xMenu.notifyListeners(SWT.Show, new Event());
		for (MenuItem xItem : xMenu.getItems()) {
			if (xItem.getText().equals(sItem)) {
				xItem.notifyListeners(SWT.Selection, new Event());
			}
		}
		xMenu.notifyListeners(SWT.Hide, new Event());
	}

	@Test
	void readsTheNextSessionAfreshOnceTheSessionEnds() throws Exception {
		try (ExampleSession xSession = new ExampleSession(ExampleSession.sBuildWithoutBasePriority, ExampleSession.sFullBuild)) {
			Table xTasks = xSession.xTable("Task View");
			Table xQueues = xSession.xTable("Queue View");
			// The build without uxBasePriority is big-endian.
			xSession.vLaunch();
			assertFalse(headings(xTasks).contains("Priority/base"));
			assertEquals("Blink", column(xTasks, "Task Name").get(0));
			assertEquals(List.of("LogQueue", "RxQueue", "TxQueue"), column(xQueues, "Name"));

			xSession.vTerminate();
			// Ending the session leaves both tables with no columns and no rows; the sum is zero
			// only when all four counts are.
			assertEquals(0, xTasks.getColumnCount() + xTasks.getItemCount() + xQueues.getColumnCount() + xQueues.getItemCount());

			// The second launch takes the next ELF, the full build, and the columns are rebuilt
			// from it, so Priority/base is back.
			xSession.vLaunch();
			assertTrue(headings(xTasks).contains("Priority/base"));
			assertEquals(List.of("2", "3", "0", "1", "1", "2", "1"), column(xTasks, "Priority/base"));
			assertEquals(List.of("LogQueue", "RxQueue", "TxQueue"), column(xQueues, "Name"));
		}
	}
}
