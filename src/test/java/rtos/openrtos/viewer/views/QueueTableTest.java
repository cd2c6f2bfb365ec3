/*
 * Checks the Queue View and Task View after one launch on the full build: the queue table's
 * headings and rows, and the Event Object column that names the queue each task waits on.
 */
package rtos.openrtos.viewer.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static rtos.openrtos.viewer.ExampleSession.column;

import java.util.List;

import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.jupiter.api.Test;

import rtos.openrtos.viewer.ExampleSession;
import rtos.openrtos.viewer.controller.MIInterface;

class QueueTableTest {

	@Test
	void listsTheRegisteredQueuesAndTheQueueThatEachTaskWaitsOn() throws Exception {
		try (ExampleSession xSession = new ExampleSession(ExampleSession.sFullBuild)) {
			xSession.vLaunch();
			Table xQueues = xSession.xTable("Queue View");
			assertEquals(List.of("Name", "Address", "Max Length", "Item Size", "Current Length", "# Waiting Tx", "# Waiting Rx"),
					ExampleSession.headings(xQueues));
			// Rows come sorted by name, the first column. RxQueue has one receiver waiting and
			// TxQueue one sender, which matches the two tasks whose Event Object names them below.
			assertEquals(List.of(
					List.of("LogQueue", sAddressOf("xLogQueue"), "8", "32", "2", "0", "0"),
					List.of("RxQueue", sAddressOf("xRxQueue"), "10", "4", "0", "0", "1"),
					List.of("TxQueue", sAddressOf("xTxQueue"), "4", "16", "4", "1", "0")), rows(xQueues));

			assertEquals(List.of("None", "None", "None", "None", "None", "RxQueue", "TxQueue"),
					column(xSession.xTable("Task View"), "Event Object"));
		}
	}

	private static String sAddressOf(String sQueue) throws Exception {
		// The address comes from gdb for the queue's symbol and is formatted as eight zero-padded
		// hex digits, the form the Address column is compared in.
		return String.format("0x%08x", MIInterface.getDefault().lEvaluateExpression("&" + sQueue));
	}

	private static List<List<String>> rows(Table xTable) {
		return List.of(xTable.getItems()).stream()
				.map((TableItem xRow) -> List.of(xRow.getText(0), xRow.getText(1), xRow.getText(2), xRow.getText(3), xRow.getText(4), xRow.getText(5), xRow.getText(6)))
				.toList();
	}
}
