/*
 * Stand-in for CDT's GDB/MI class of the same name, which no registry here serves: the reply to
 * -data-read-memory.
 */
package org.eclipse.cdt.debug.mi.core.output;

public class MIDataReadMemoryInfo extends MIInfo {

	public MIDataReadMemoryInfo(String sReply) {
		super(sReply);
	}

	/**
	 * The result record with the words of its data lists unquoted, as in ,data=[0x00000001,0x20000010]}]
	 */
	@Override
	public String toString() {
		int iData = sRecord.indexOf(",data=[");
		return sRecord.substring(0, iData) + sRecord.substring(iData).replace("\"", "");
	}
}
