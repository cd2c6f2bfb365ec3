package rtos.openrtos.viewer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import rtos.openrtos.viewer.example.ViewerExample;

/**
 * The example's host part in a shell, for a test: starts sessions on the stand-in board's ELFs
 * and waits until the views have handled the debugger's events.
 */
public class ExampleSession implements IDebugEventSetListener, AutoCloseable {

	/**
	 * Paths are relative to the working directory.
	 */
	public static final String sFullBuild = "target/kernel.elf";

	public static final String sBuildWithoutBasePriority = "target/kernel-nobase.elf";

	private final Shell xShell = new Shell(Display.getDefault());

	private final ViewerExample xHost;

	/**
	 * Kinds of the events heard, in order; each vAwait consumes one match.
	 */
	private final List<Integer> xHandled = new CopyOnWriteArrayList<Integer>();

	private boolean bLive = false;

	public ExampleSession(String... asElfs) throws Exception {
		xShell.setLayout(new GridLayout());
		xHost = new ViewerExample(asElfs);
		xHost.vCreateViews(xShell);
		// Added after the views, so it hears each event once the views have handled it.
		DebugPlugin.getDefault().addDebugEventListener(this);
		xShell.setSize(1000, 600);
		xShell.open();
	}

	@Override
	public void handleDebugEvents(DebugEvent[] aEvents) {
		for (DebugEvent xEvent : aEvents) {
			xHandled.add(xEvent.getKind());
		}
	}

	public void vAwait(int iKind) throws InterruptedException {
		// Gives up after 30 seconds with an assertion failure.
		long lGiveUp = System.currentTimeMillis() + 30000;
		// The Integer cast selects remove(Object); remove(int) would remove by index.
		while (!xHandled.remove((Integer) iKind)) {
			assertTrue(System.currentTimeMillis() < lGiveUp, "no debug event of kind " + iKind);
			// Dispatching lets the views' work on the display run while the test waits; it sleeps
			// briefly only when there is nothing to dispatch.
			if (!xShell.getDisplay().readAndDispatch()) {
				Thread.sleep(5);
			}
		}
	}

	/**
	 * Starts a session on the next ELF and waits until the views have read the stopped target.
	 */
	public void vLaunch() throws Exception {
		xHost.vLaunch();
		bLive = true;
		vAwait(DebugEvent.SUSPEND);
	}

	public void vResume() throws InterruptedException {
		// The events heard so far are handled: wait for this RESUME alone.
		xHandled.clear();
		xHost.vResume();
		vAwait(DebugEvent.RESUME);
	}

	public void vSuspend() throws InterruptedException {
		xHost.vSuspend();
		// No clear here: a SUSPEND that was heard earlier and not yet consumed would satisfy this
		// wait.
		vAwait(DebugEvent.SUSPEND);
	}

	public void vTerminate() throws Exception {
		xHost.vTerminate();
		// Cleared before the wait, so close does not terminate again if the wait fails.
		bLive = false;
		vAwait(DebugEvent.TERMINATE);
	}

	/**
	 * The table of the view that plugin.xml names sView.
	 */
	public Table xTable(String sView) {
		for (Control xControl : xShell.getChildren()) {
			if (xControl instanceof Group && ((Group) xControl).getText().equals(sView)) {
				// The view's table must be the group's first child.
				return (Table) ((Group) xControl).getChildren()[0];
			}
		}
		throw new AssertionError("no view " + sView);
	}

	public static List<String> headings(Table xTable) {
		List<String> xHeadings = new ArrayList<String>();
		for (TableColumn xColumn : xTable.getColumns()) {
			xHeadings.add(xColumn.getText().trim());
		}
		return xHeadings;
	}

	/**
	 * The texts of the column headed sHeading, from the top row down.
	 */
	public static List<String> column(Table xTable, String sHeading) {
		int iColumn = headings(xTable).indexOf(sHeading);
		assertTrue(iColumn >= 0, "no column " + sHeading);
		List<String> xTexts = new ArrayList<String>();
		for (TableItem xRow : xTable.getItems()) {
			xTexts.add(xRow.getText(iColumn));
		}
		return xTexts;
	}

	@Override
	public void close() throws Exception {
		// gdb ends while the listener is still attached, because vTerminate waits for TERMINATE;
		// then the views, then the shell.
		if (bLive) {
			vTerminate();
		}
		DebugPlugin.getDefault().removeDebugEventListener(this);
		xHost.vDispose();
		xShell.dispose();
	}
}
