/*
 * Stand-in for the CDT debug target that a GDBProcess belongs to, which no registry here serves:
 * it gives access to the MI session of the process.
 */
package org.eclipse.cdt.debug.mi.core;

public class Target {

	private final MISession xMISession;

	public Target(MISession xSession) {
		xMISession = xSession;
	}

	public MISession getMISession() {
		return xMISession;
	}
}
