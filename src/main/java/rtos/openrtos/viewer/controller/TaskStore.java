package rtos.openrtos.viewer.controller;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.cdt.debug.mi.core.MIException;

import rtos.openrtos.viewer.model.TCB;
import rtos.openrtos.viewer.views.TaskTable;

public class TaskStore {

	// The state lists are defined by the FreeRTOS port and the runtime
	// configuration of the active program
	private class xList {
		long lAddress;
		String sState;
	}

	// Declare and initialise some storage

	private static List<xList> xStateLists = new LinkedList<xList>();

	// Contains all tasks presently managed
	private List<TCB> listAllTasks = new ArrayList<TCB>();

	private int iNumberOfPriorities = 0;

	private boolean bColumnsCreated = false;

	private boolean bStackCheckingOn = false;

	public final static TaskStore xThisTaskStore = new TaskStore();

	private TaskStore() {
	}

	public static TaskStore getDefault() {
		return xThisTaskStore;
	}

	// Return an array view of all of the tasks
	public Object[] getTCBArray() {
		return listAllTasks.toArray();
	}

	public void CleanUp() {
		listAllTasks = new ArrayList<TCB>();
		xStateLists = new LinkedList<xList>();
		iNumberOfPriorities = 0;
		bColumnsCreated = false;

		TCB.CleanUp();
	}

	public String sGetStateFromListAddress(Long lAddress) {
		String sReturn = "";

		xList x;

		for (int i = 0; i < xStateLists.size(); i++) {
			x = xStateLists.get(i);
			// Compares a long with a Long, which unboxes, so a null argument throws.
			if (x.lAddress == lAddress) {
				sReturn = x.sState;
				break;
			}
		}

		return sReturn;
	}

	private int prvAlreadyStored(long lAddress) {
		int iReturn = -1;
		TCB xTCB;

		for (int i = 0; i < listAllTasks.size(); i++) {
			xTCB = listAllTasks.get(i);

			if (xTCB.getAddress() == lAddress) {
				iReturn = i;
				break;
			}
		}

		return iReturn;
	}

	private void prvReadTasksFromList(String sListName) {

		/*
		 * Walk the given state list and record the owner TCB of every item.
		 * Both delayed lists are read regardless of which one is live; check
		 * list addresses against the handles displayed in individual task
		 * records.
		 */

		try {
			int iNumberOfItems = MIInterface.getDefault().iEvaluateExpression(sListName + ".uxNumberOfItems");

			// Start with first list item after Guard pointer

			long lListAddress = MIInterface.getDefault().lEvaluateExpression(sListName + ".xListEnd.pxNext");

			// Follows the list for exactly uxNumberOfItems links from the first item after the end
			// marker, reading each item's owner as a TCB address.
			for (int i = 0; i < iNumberOfItems; i++) {
				String sQuery = "(((xListItem*)" + lListAddress + ")->pvOwner)";
				long lContainerAddress = MIInterface.getDefault().lEvaluateExpression(sQuery);

				int iIndex = prvAlreadyStored(lContainerAddress);
				// A TCB already known is marked valid again; otherwise a new one is created with
				// the current stack-checking setting.
				if (iIndex >= 0) {
					TCB xTCB = listAllTasks.get(iIndex);
					xTCB.vSetValid(true);
				} else {
					TCB xTCB = new TCB(lContainerAddress, bStackCheckingOn);
					listAllTasks.add(xTCB);
				}

				sQuery = "(((xListItem*)" + lListAddress + ")->pxNext)";

				lListAddress = MIInterface.getDefault().lEvaluateExpression(sQuery);
			}

		} catch (MIException e) {
			System.err.println("prvReadTasksFromList MIException: " + e.getMessage());
		}

	}

	private void prvCreateTaskList() {

		String sQuery = "";
		// Establish if any of the current items are now invalid
		for (int i = 0; i < listAllTasks.size(); i++) {

			TCB xTCB = listAllTasks.get(i);
			xTCB.vSetValid(false);

		}

		try {
			// If the number of priorities is still zero the state lists
			// have not been read yet for the active program
			if (iNumberOfPriorities == 0) {
				// One-time-only read of the debug information so that we can
				// record the addresses of the state lists

				// Establish how large the ready task lists array is and
				// calculate how many we will need to traverse
				int iSizeOfReadyLists = MIInterface.getDefault().iEvaluateExpression("sizeof(pxReadyTasksLists)");

				// Get the size of the Linked List aspect of this
				int iSizeOfSingleList = MIInterface.getDefault().iEvaluateExpression("sizeof(xList)");

				// One ready list per priority; for example 5 lists of 20 bytes gives 100 / 20 = 5
				// priorities.
				iNumberOfPriorities = iSizeOfReadyLists / iSizeOfSingleList;

				String sListName;

				// Record address, state pairs

				for (int i = 0; i < iNumberOfPriorities; i++) {
					sListName = "pxReadyTasksLists[" + i + "]";
					xList xLinkedList = new xList();
					xLinkedList.sState = "READY";
					xLinkedList.lAddress = MIInterface.getDefault().lEvaluateExpression("(&" + sListName + ")");
					xStateLists.add(xLinkedList);
				}

				// Add the Delayed Task Lists as special case

				xList xLinkedList = new xList();
				xLinkedList.sState = "BLOCKED";
				xLinkedList.lAddress = MIInterface.getDefault().lEvaluateExpression("(&xDelayedTaskList1)");
				xStateLists.add(xLinkedList);

				xLinkedList = new xList();
				xLinkedList.sState = "BLOCKED";
				xLinkedList.lAddress = MIInterface.getDefault().lEvaluateExpression("(&xDelayedTaskList2)");
				xStateLists.add(xLinkedList);

				// Add the other recognised state lists

				xLinkedList = new xList();
				xLinkedList.sState = "READY";
				xLinkedList.lAddress = MIInterface.getDefault().lEvaluateExpression("(&xPendingReadyList)");
				xStateLists.add(xLinkedList);

				xLinkedList = new xList();
				xLinkedList.sState = "SUSPENDED";
				xLinkedList.lAddress = MIInterface.getDefault().lEvaluateExpression("(&xSuspendedTaskList)");
				xStateLists.add(xLinkedList);

			}

			for (int i = 0; i < iNumberOfPriorities; i++) {

				sQuery = "pxReadyTasksLists[" + i + "]";

				prvReadTasksFromList(sQuery);
			}
			prvReadTasksFromList("xDelayedTaskList1");
			prvReadTasksFromList("xDelayedTaskList2");
			prvReadTasksFromList("xPendingReadyList");
			prvReadTasksFromList("xSuspendedTaskList");

		} catch (MIException e) {
			System.err.println("prvCreateTaskList MIException: " + e.getMessage());
			// Force the state lists to be read again next time, from none
			iNumberOfPriorities = 0;
			xStateLists = new LinkedList<xList>();
		}

		// We have traversed the task state lists. Delete invalid tasks
		for (int i = 0; i < listAllTasks.size(); i++) {

			TCB xTCB = listAllTasks.get(i);
			if (!xTCB.getIsValid()) {
				listAllTasks.remove(i);
				i--;
			}
		}

	}

	public void vUpdateTaskMembers() {

		String sResult = "";
		long lCurrentTCB = 0;

		if (TCB.getMasterTCB() != null) {
			try {
				// The current TCB address is passed to every task so each can tell whether it is
				// the running one.
				lCurrentTCB = MIInterface.getDefault().lEvaluateExpression("pxCurrentTCB");

				for (int i = 0; i < listAllTasks.size(); i++) {

					try {
						TCB xTCB = listAllTasks.get(i);

						sResult = MIInterface.getDefault().sGetMemory(xTCB.getAddress(), (int) TCB.getMasterTCB().getSize());
						xTCB.setMemberValues(sResult, lCurrentTCB);
					} catch (MIException e) {
						System.err.println("vUpdateTaskMembers (read TCB): " + e.getMessage());
					}
				}

			} catch (MIException e) {
				System.err.println("vUpdateTaskMembers (get lCurrentTCB): " + e.getMessage());
			}
		}
	}

	public void vHandleSuspendEvent() {

		if (MIInterface.getDefault() != null) {

			if (TCB.getMasterTCB() != null && !bColumnsCreated) {
				TCB.getMasterTCB().vPopulateTaskTableHeadings();

				// Create empty rows in the jtable as long as we have column
				// headings
				TaskTable.getDefault().xTaskTableCreateRows();

				bColumnsCreated = true;
			}

			prvCreateTaskList();

			// Update the members
			vUpdateTaskMembers();
		}
	}

	/**
	 * Each known task is toggled as well as the default used for tasks found later, so both stay
	 * in step.
	 */
	public void vToggleStackChecking() {
		TCB xTCB;

		for (ListIterator<TCB> TcbIt = listAllTasks.listIterator(); TcbIt.hasNext();) {
			xTCB = TcbIt.next();
			xTCB.vToggleStackChecking();
		}

		if (bStackCheckingOn) {
			bStackCheckingOn = false;
		} else {
			bStackCheckingOn = true;
		}
	}

}
