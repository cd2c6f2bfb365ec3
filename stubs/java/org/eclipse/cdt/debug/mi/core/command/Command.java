/*
 * Stand-in for CDT's GDB/MI class of the same name, which no registry here serves: an MI command
 * and, once MISession has posted it, what gdb wrote in reply, its result record last.
 */
package org.eclipse.cdt.debug.mi.core.command;

public abstract class Command {

	private final String sCommand;

	private String sOutput = null;

	protected Command(String sCommandLine) {
		sCommand = sCommandLine;
	}

	/**
	 * Quotes a parameter as an MI C string.
	 */
	protected static String sQuote(String sParameter) {
		return "\"" + sParameter.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	public void setOutput(String sReply) {
		sOutput = sReply;
	}

	protected String getOutput() {
		return sOutput;
	}

	@Override
	public String toString() {
		return sCommand;
	}
}
