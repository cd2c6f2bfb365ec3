/*
 * Stand-in for CDT's GDB/MI class of the same name, which no registry here serves: deletes a
 * variable object.
 */
package org.eclipse.cdt.debug.mi.core.command;

public class MIVarDelete extends Command {

	public MIVarDelete(String sVarName) {
		super("-var-delete " + sVarName);
	}
}
