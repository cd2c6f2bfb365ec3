/*
 * Stand-in for CDT's GDB/MI class of the same name, which no registry here serves: a command that
 * gdb answered with ^error, or that could not reach gdb.
 */
package org.eclipse.cdt.debug.mi.core;

public class MIException extends Exception {

	private static final long serialVersionUID = 1L;

	public MIException(String sMessage) {
		super(sMessage);
	}
}
