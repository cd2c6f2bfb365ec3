/*
 * Stand-in for CDT's GDB/MI class of the same name, which no registry here serves: a variable
 * object that gdb created.
 */
package org.eclipse.cdt.debug.mi.core.output;

public class MIVar {

	private final String sVarName;

	public MIVar(String sName) {
		sVarName = sName;
	}

	public String getVarName() {
		return sVarName;
	}
}
