/*
 * Stand-in for CDT's GDB/MI class of the same name, which no registry here serves: asks gdb for the
 * target's byte order.
 */
package org.eclipse.cdt.debug.mi.core.command;

import org.eclipse.cdt.debug.mi.core.output.MIGDBShowEndianInfo;

public class MIGDBShowEndian extends Command {

	public MIGDBShowEndian() {
		super("-interpreter-exec console " + sQuote("show endian"));
	}

	public MIGDBShowEndianInfo getMIShowEndianInfo() {
		return new MIGDBShowEndianInfo(getOutput());
	}
}
