/*
 * Stand-in for CDT's GDB/MI class of the same name, which no registry here serves: reads target
 * memory as rows of words.
 */
package org.eclipse.cdt.debug.mi.core.command;

import org.eclipse.cdt.debug.mi.core.output.MIDataReadMemoryInfo;

public class MIDataReadMemory extends Command {

	/**
	 * gdb's word formats by number, hexadecimal first.
	 */
	private static final String sWordFormats = "xduotacfz";

	public MIDataReadMemory(long lOffset, String sAddress, int iWordFormat, int iWordSize, int iRows, int iColumns, Character cAsChar) {
		super("-data-read-memory -o " + lOffset + " " + sQuote(sAddress) + " " + sWordFormats.charAt(iWordFormat) + " " + iWordSize + " " + iRows + " "
				+ iColumns + (cAsChar == null ? "" : " " + cAsChar));
	}

	public MIDataReadMemoryInfo getMIDataReadMemoryInfo() {
		return new MIDataReadMemoryInfo(getOutput());
	}
}
