package rtos.openrtos.viewer.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static rtos.openrtos.viewer.ExampleSession.column;

import java.util.List;

import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.Test;

import rtos.openrtos.viewer.ExampleSession;

class TaskTableTest {

	@Test
	void listsTheTasksOfTheStoppedTarget() throws Exception {
		try (ExampleSession xSession = new ExampleSession(ExampleSession.sFullBuild)) {
			xSession.vLaunch();
			Table xTasks = xSession.xTable("Task View");
			assertEquals(List.of("Blink", "Control", "IDLE", "Logger", "Monitor", "Receiver", "Sender"), column(xTasks, "Task Name"));
			assertEquals(List.of("2", "3", "0", "1", "1", "3", "1"), column(xTasks, "Priority/actual"));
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
}
