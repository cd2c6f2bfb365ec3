/*
 * Stand-in for CDT's GDB/MI class of the same name, which no registry here serves: reads the value
 * of a variable object.
 */
package org.eclipse.cdt.debug.mi.core.command;

import org.eclipse.cdt.debug.mi.core.output.MIVarEvaluateExpressionInfo;

public class MIVarEvaluateExpression extends Command {

	public MIVarEvaluateExpression(String sVarName) {
		super("-var-evaluate-expression " + sVarName);
	}

	public MIVarEvaluateExpressionInfo getMIVarEvaluateExpressionInfo() {
		return new MIVarEvaluateExpressionInfo(getOutput());
	}
}
