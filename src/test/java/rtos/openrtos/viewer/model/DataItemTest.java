/*
 * Checks that DataItem turns a list of hex words into a task name in either byte order, and that
 * reading the name IDLE sets the shared MIInterface's byte order to the order it was read in.
 */
package rtos.openrtos.viewer.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import rtos.openrtos.viewer.controller.MIInterface;

class DataItemTest {

	@Test
	void decodesNamesInBothByteOrdersAndTakesTheByteOrderFromIdle() {
		new MIInterface();
		try {
			assertEquals("Blink", DataItem.sReadStringFromBuffer("0x6e696c42,0x0000006b"));
			assertEquals("Blink", DataItem.sReadStringFromBufferBigEndian("0x426c696e,0x6b000000"));

			assertEquals("IDLE", DataItem.sReadStringFromBufferBigEndian("0x49444c45,0x00000000"));
			assertFalse(MIInterface.getDefault().isLittleEndian());
			assertEquals("IDLE", DataItem.sReadStringFromBuffer("0x454c4449,0x00000000"));
			assertTrue(MIInterface.getDefault().isLittleEndian());
		} finally {
			// The byte order lives in the shared interface, so it is put back to little-endian and
			// the interface disposed even when an assertion fails.
			MIInterface.getDefault().setLittleEndian(true);
			MIInterface.dispose();
		}
	}
}
