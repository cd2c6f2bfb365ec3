/*
 * Drives the sorters of the Queue View in a live example session. Header clicks are sent straight
 * to the columns' selection listeners, and each check compares the shown column texts with the
 * table's sort column and sort direction.
 */
package rtos.openrtos.viewer.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static rtos.openrtos.viewer.ExampleSession.column;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.Test;

import rtos.openrtos.viewer.ExampleSession;

class ColumnViewerSorterTest {

	@Test
	void sortsByTheClickedColumnAndReversesOnTheNextClick() throws Exception {
		try (ExampleSession xSession = new ExampleSession(ExampleSession.sFullBuild)) {
			xSession.vLaunch();
			Table xQueues = xSession.xTable("Queue View");
			// Text as text, by the first column from the start.
			vAssertSorted(xQueues, "Name", SWT.UP, List.of("LogQueue", "RxQueue", "TxQueue"));

			// Numbers as numbers.
			vClickHeader(xQueues, "Max Length");
			// The order 4, 8, 10 differs from the text order 10, 4, 8, so this column compares
			// numbers.
			vAssertSorted(xQueues, "Max Length", SWT.UP, List.of("4", "8", "10"));
			// A second click on the same header finds its sorter already set and flips the
			// direction to descending.
			vClickHeader(xQueues, "Max Length");
			vAssertSorted(xQueues, "Max Length", SWT.DOWN, List.of("10", "8", "4"));

			// A click on another column starts that column ascending.
			vClickHeader(xQueues, "Item Size");
			vAssertSorted(xQueues, "Item Size", SWT.UP, List.of("4", "16", "32"));
		}
	}

	private static void vClickHeader(Table xTable, String sHeading) {
		xTable.getColumn(ExampleSession.headings(xTable).indexOf(sHeading)).notifyListeners(SWT.Selection, new Event());
	}

	private static void vAssertSorted(Table xTable, String sHeading, int iDirection, List<String> xExpected) {
		assertEquals(xExpected, column(xTable, sHeading));
		assertEquals(sHeading, xTable.getSortColumn().getText().trim());
		assertEquals(iDirection, xTable.getSortDirection());
	}
}
