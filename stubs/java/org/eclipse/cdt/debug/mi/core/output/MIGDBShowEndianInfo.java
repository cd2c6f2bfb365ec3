/*
 * Stand-in for CDT's GDB/MI class of the same name, which no registry here serves: gdb's answer to
 * "show endian", written to its console stream.
 */
package org.eclipse.cdt.debug.mi.core.output;

public class MIGDBShowEndianInfo extends MIInfo {

	public MIGDBShowEndianInfo(String sReply) {
		super(sReply);
	}

	public boolean isLittleEndian() {
		return sOutput.contains("little endian");
	}
}
