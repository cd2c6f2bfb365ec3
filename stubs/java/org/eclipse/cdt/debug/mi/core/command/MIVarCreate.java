/*
 * Stand-in for CDT's GDB/MI class of the same name, which no registry here serves: creates a
 * variable object for an expression, in the current frame or, with no frame, in global scope.
 */
package org.eclipse.cdt.debug.mi.core.command;

import org.eclipse.cdt.debug.mi.core.output.MIVarCreateInfo;

public class MIVarCreate extends Command {

	public MIVarCreate(String sExpression) {
		super("-var-create - * " + sQuote(sExpression));
	}

	public MIVarCreateInfo getMIVarCreateInfo() {
		return new MIVarCreateInfo(getOutput());
	}
}
