/*
 * Stand-in for CDT's GDB/MI class of the same name, which no registry here serves: makes the MI
 * commands.
 */
package org.eclipse.cdt.debug.mi.core.command;

public class CommandFactory {

	public MIVarCreate createMIVarCreate(String sExpression) {
		return new MIVarCreate(sExpression);
	}

	public MIVarEvaluateExpression createMIVarEvaluateExpression(String sVarName) {
		return new MIVarEvaluateExpression(sVarName);
	}

	public MIVarDelete createMIVarDelete(String sVarName) {
		return new MIVarDelete(sVarName);
	}

	public MIDataReadMemory createMIDataReadMemory(long lOffset, String sAddress, int iWordFormat, int iWordSize, int iRows, int iColumns, Character cAsChar) {
		return new MIDataReadMemory(lOffset, sAddress, iWordFormat, iWordSize, iRows, iColumns, cAsChar);
	}

	public MIGDBShowEndian createMIGDBShowEndian() {
		return new MIGDBShowEndian();
	}
}
