/*
 * Stand-in for CDT's GDB/MI class of the same name, which no registry here serves: the reply to
 * -var-evaluate-expression.
 */
package org.eclipse.cdt.debug.mi.core.output;

public class MIVarEvaluateExpressionInfo extends MIInfo {

	public MIVarEvaluateExpressionInfo(String sReply) {
		super(sReply);
	}

	public String getValue() {
		return getField("value");
	}
}
