/*
 * Stand-in for CDT's GDB/MI class of the same name, which no registry here serves: the gdb process
 * of a launch, gdb-multiarch with the MI interpreter on the program's ELF, read without running it.
 */
package org.eclipse.cdt.debug.mi.core;

import java.io.IOException;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IStreamsProxy;
import org.eclipse.debug.core.model.RuntimeProcess;

public class GDBProcess extends RuntimeProcess {

	private final Target xTarget;

	public GDBProcess(ILaunch xLaunch, String sProgram) throws IOException {
		// Pointers are printed as plain hex, without the symbol they point to.
		super(xLaunch, new ProcessBuilder("gdb-multiarch", "--interpreter=mi2", "-nx", "-q", "-ex", "set print symbol off", sProgram)
				.redirectError(ProcessBuilder.Redirect.INHERIT).start(), "gdb " + sProgram, null);
		xTarget = new Target(new MISession(getSystemProcess()));
	}

	public Target getTarget() {
		return xTarget;
	}

	/**
	 * No stream reader: the MI session reads gdb's output.
	 */
	@Override
	protected IStreamsProxy createStreamsProxy() {
		return null;
	}
}
