/*
 * Stand-in for CDT's GDB/MI class of the same name, which no registry here serves: writes MI
 * commands to a running gdb and reads its output up to the command's result record.
 */
package org.eclipse.cdt.debug.mi.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;

import org.eclipse.cdt.debug.mi.core.command.Command;
import org.eclipse.cdt.debug.mi.core.command.CommandFactory;
import org.eclipse.cdt.debug.mi.core.output.MIInfo;

public class MISession {

	private final BufferedReader xFromGdb;

	private final Writer xToGdb;

	private final CommandFactory xCommandFactory = new CommandFactory();

	private int iLastToken = 0;

	/**
	 * @param xGdb a gdb started with --interpreter=mi2
	 */
	public MISession(Process xGdb) {
		xFromGdb = new BufferedReader(new InputStreamReader(xGdb.getInputStream()));
		xToGdb = new OutputStreamWriter(xGdb.getOutputStream());
	}

	public CommandFactory getCommandFactory() {
		return xCommandFactory;
	}

	/**
	 * Sends the command with a token of its own and waits for the result record that carries the
	 * token; the command keeps what gdb wrote up to that record, the record last.
	 */
	public synchronized void postCommand(Command xCommand) throws MIException {
		String sToken = Integer.toString(++iLastToken);
		StringBuilder xOutput = new StringBuilder();
		String sLine;
		try {
			xToGdb.write(sToken + xCommand + "\n");
			xToGdb.flush();
			while ((sLine = xFromGdb.readLine()) != null && !sLine.startsWith(sToken + "^")) {
				xOutput.append(sLine).append('\n');
			}
		} catch (IOException e) {
			throw new MIException(e.getMessage());
		}
		if (sLine == null) {
			throw new MIException("gdb has exited");
		}
		if (sLine.startsWith(sToken + "^error")) {
			throw new MIException(new MIInfo(sLine).getField("msg"));
		}
		xCommand.setOutput(xOutput.append(sLine).toString());
	}
}
