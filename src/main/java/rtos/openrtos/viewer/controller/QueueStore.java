package rtos.openrtos.viewer.controller;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.cdt.debug.mi.core.MIException;

import rtos.openrtos.viewer.model.QueueRegistryItem;
import rtos.openrtos.viewer.model.RTOSQueue;
import rtos.openrtos.viewer.views.QueueTable;

public class QueueStore {

	// Encapsulation of the QueueRegistryItem class

	private static List<QueueRegistryItem> xRegisteredQueues = new LinkedList<QueueRegistryItem>();

	private boolean bQueueRegistryPresent = true;
	private int iRegistrySizeInItems = 0;
	private int iQueueRegistrySizeBytes = 0;
	private long lRegistryStartAddress = 0;

	// Keep track of last read data. Only process if it has changed
	private String sRawData = "";

	public final static QueueStore xThisQueueStore = new QueueStore();

	private boolean bColumnsCreated = false;

	private QueueStore() {

	}

	public static QueueStore getDefault() {
		return xThisQueueStore;
	}

	public void CleanUp() {
		xRegisteredQueues = new LinkedList<QueueRegistryItem>();

		bQueueRegistryPresent = true;
		iRegistrySizeInItems = 0;
		iQueueRegistrySizeBytes = 0;
		lRegistryStartAddress = 0;

		// Keep track of last read data. Only process if it has changed
		sRawData = "";

		bColumnsCreated = false;

		QueueRegistryItem.CleanUp();
		RTOSQueue.CleanUp();
	}

	public String sGetNameFromQueueAddress(String sAddressIn) {
		String sReturn = sAddressIn;
		try {
			// Accepts either decimal or hex addresses
			long lAddressIn = Long.decode(sAddressIn);

			for (int i = 0; i < xRegisteredQueues.size(); i++) {
				QueueRegistryItem xQRegisteredItem = xRegisteredQueues.get(i);

				String sTxAddress = xQRegisteredItem.xQueue.getTxQueueAddress();
				String sRxAddress = xQRegisteredItem.xQueue.getRxQueueAddress();

				// Both transmit and receive addresses are checked; the first match wins, and on a
				// decode error the input text is returned unchanged.
				if (Long.decode(sTxAddress) == lAddressIn || Long.decode(sRxAddress) == lAddressIn) {
					sReturn = xQRegisteredItem.getQueueName();
					break;
				}
			}

		} catch (NumberFormatException e) {
			System.err.println("sGetNameFromQueueAddress decode error: " + e.getMessage());
		}

		return sReturn;
	}

	private int prvAlreadyStored(String sAddressIn) {
		int iReturn = -1;
		QueueRegistryItem xItem;

		for (int i = 0; i < xRegisteredQueues.size(); i++) {
			xItem = xRegisteredQueues.get(i);

			if (xItem.getQueueHandle().equals(sAddressIn)) {
				iReturn = i;
				break;
			}
		}

		return iReturn;
	}

	public void vUpdateQueueMembers() {
		String sResult = "";

		if (QueueRegistryItem.getDefault() != null && RTOSQueue.getMasterQueue() != null) {
			for (int i = 0; i < xRegisteredQueues.size(); i++) {

				QueueRegistryItem xQueueEntry = xRegisteredQueues.get(i);

				try {

					// Every queue reads as many bytes as the master queue's size.
					sResult = MIInterface.getDefault().sGetMemory(xQueueEntry.xQueue.getAddress(), (int) RTOSQueue.getMasterQueue().getSize());

					xQueueEntry.xQueue.setMemberValues(sResult, 0);

				} catch (MIException e) {
					System.err.println("vUpdateQueueMembers MIException: " + e.getMessage());
				}

			}
		}

	}

	public void prvObtainQueueRegistrySize() {

		if (MIInterface.getDefault() != null) {
			// The registry may not be present - handle
			if (bQueueRegistryPresent && iRegistrySizeInItems == 0) {

				try {

					// Get the start address of the registry
					lRegistryStartAddress = MIInterface.getDefault().lEvaluateExpression("(&(xQueueRegistry[0]))");

					// A zero address also comes from an expression that failed to decode, so that
					// case is treated as no registry.
					if (lRegistryStartAddress != 0) {

						iQueueRegistrySizeBytes = MIInterface.getDefault().iEvaluateExpression("sizeof(xQueueRegistry)");

						// The number of queue registry items is of interest
						int iRegistryItemSize = MIInterface.getDefault().iEvaluateExpression("sizeof(xQueueRegistryItem)");

						// Get the size of the array
						iRegistrySizeInItems = iQueueRegistrySizeBytes / iRegistryItemSize;

					} else {
						// The registry handle not present
						bQueueRegistryPresent = false;
					}

				} catch (MIException e) {
					bQueueRegistryPresent = false;

					System.err.println("prvObtainQueueRegistrySize: " + e.getMessage());
				}
			}
		}
	}

	private void prvInvalidateAllQueues() {
		for (int iQueue = 0; iQueue < xRegisteredQueues.size(); iQueue++) {

			QueueRegistryItem xQueueEntry = xRegisteredQueues.get(iQueue);

			// Assume all is not well
			xQueueEntry.xQueue.vSetValid(false);
		}
	}

	private void prvLookForNewlyRegisteredQueues(String sArrayData) {

		for (int iQueue = 0; iQueue < iRegistrySizeInItems; iQueue++) {

			QueueRegistryItem xQueueEntry = new QueueRegistryItem();

			/*
			 * Factor out the fields of this queue element. The array of queue
			 * registry items is read in raw, as hex words. Each registry item
			 * starts at a fixed offset into that text.
			 */
			xQueueEntry.setMemberValues(sArrayData.substring(iQueue * (iQueueRegistrySizeBytes / iRegistrySizeInItems / 4) * 11));

			// Always need a valid queue name
			if (!xQueueEntry.getQueueName().isEmpty()) {
				// Look for new items
				String sQueuePointer = xQueueEntry.getQueueHandle();

				// Decide whether the queue is present in the master list. If
				// not add it.
				int iIndex = prvAlreadyStored(sQueuePointer);
				if (iIndex < 0) {

					// Add this custom RTOSQueue element to the class
					xQueueEntry.xQueue = new RTOSQueue(xQueueEntry.getQueueName(), sQueuePointer);

					// If it is not found add it
					xRegisteredQueues.add(xQueueEntry);

				} else {
					// It was already there. We need to flag that it is still
					// valid
					xQueueEntry = xRegisteredQueues.get(iIndex);
					xQueueEntry.xQueue.vSetValid(true);
				}
			}
		}
	}

	private void prvDeleteOrphanedQueues() {
		for (int iQueue = 0; iQueue < xRegisteredQueues.size(); iQueue++) {

			QueueRegistryItem xQueueEntry = xRegisteredQueues.get(iQueue);

			// Index steps back after removal so the element shifted into this slot is still
			// examined.
			if (!xQueueEntry.xQueue.getIsValid()) {
				// Remove old orphaned queues from the list
				xRegisteredQueues.remove(iQueue);
				iQueue--;
			}

		}
	}

	/**
	 * Order matters: queues are invalidated first, revalidated while scanning, then anything not
	 * seen is removed.
	 */
	private void prvUpdateListOfRegisteredQueues(String sArrayData) {

		// Mark every known queue as invalid until it is seen again
		prvInvalidateAllQueues();

		// Identify, allocate and initialise new queues
		prvLookForNewlyRegisteredQueues(sArrayData);

		// Remove potential orphans from the master list
		prvDeleteOrphanedQueues();
	}

	// We know how to get the data that we are looking for. Process suspend
	// events and read the data we need from the target.
	public void vHandleSuspendEvent() {

		if (MIInterface.getDefault() != null) {

			// We may not have initialised properly yet. Related to single
			// stepping through aspects of FreeRTOS startup and the properties
			// discovered about the active program
			prvObtainQueueRegistrySize();

			if (bQueueRegistryPresent) {

				// Headings and empty rows are created once, and only once the model's master
				// entries exist.
				if (QueueRegistryItem.getDefault() != null && RTOSQueue.getMasterQueue() != null && !bColumnsCreated) {
					RTOSQueue.getMasterQueue().vPopulateQueueTableHeadings();

					// Create empty rows in the jtable as long as we have column
					// headings
					QueueTable.getDefault().xQueueTableCreateRows();

					bColumnsCreated = true;
				}

				try {

					String sArrayData = MIInterface.getDefault().sGetMemory(lRegistryStartAddress, iQueueRegistrySizeBytes);

					// Only process the data if it has changed
					if (!sArrayData.equals(sRawData)) {
						sRawData = sArrayData;
						prvUpdateListOfRegisteredQueues(sArrayData);
					}

					// Update the members of the queues which !ARE! registered now

					vUpdateQueueMembers();

				} catch (MIException e) {
					System.err.println("vHandleSuspendEvent MIException: " + e.getMessage());
				}
			}
		}
	}

	public Object[] getQueueArray() {

		// Create a linked list of RTOSQueue objects to be displayed
		List<RTOSQueue> xQueues = new LinkedList<RTOSQueue>();

		for (int i = 0; i < xRegisteredQueues.size(); i++) {
			RTOSQueue xQueue = xRegisteredQueues.get(i).xQueue;

			xQueues.add(xQueue);
		}

		return xQueues.toArray();
	}

}
