/*
 * Stand-in for CDT's GDB/MI class of the same name, which no registry here serves: the reply to
 * -var-create.
 */
package org.eclipse.cdt.debug.mi.core.output;

public class MIVarCreateInfo extends MIInfo {

	public MIVarCreateInfo(String sReply) {
		super(sReply);
	}

	public MIVar getMIVar() {
		return new MIVar(getField("name"));
	}
}
