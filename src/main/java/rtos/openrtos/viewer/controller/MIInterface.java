package rtos.openrtos.viewer.controller;

import org.eclipse.cdt.debug.mi.core.GDBProcess;
import org.eclipse.cdt.debug.mi.core.MIException;
import org.eclipse.cdt.debug.mi.core.MISession;
import org.eclipse.cdt.debug.mi.core.command.CommandFactory;
import org.eclipse.cdt.debug.mi.core.command.MIDataReadMemory;
import org.eclipse.cdt.debug.mi.core.command.MIGDBShowEndian;
import org.eclipse.cdt.debug.mi.core.command.MIVarCreate;
import org.eclipse.cdt.debug.mi.core.command.MIVarDelete;
import org.eclipse.cdt.debug.mi.core.command.MIVarEvaluateExpression;
import org.eclipse.cdt.debug.mi.core.output.MIDataReadMemoryInfo;
import org.eclipse.cdt.debug.mi.core.output.MIVar;
import org.eclipse.cdt.debug.mi.core.output.MIVarEvaluateExpressionInfo;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;

public class MIInterface {

	private static CommandFactory commandFactory = null;

	private static MISession miSession = null;

	private static GDBProcess gdbProcess = null;

	private static final String sStartOfDataString = ",data=[";
	private static final String sEndOfDataString = "]}]";

	// We need one interface only. Make it available to everyone.
	private static MIInterface xMIInterface = null;

	// Members used to configure the tool. If value is true this implies
	// that the CPU running the GDB is Little Endian and the active program
	// previously executed on the target was compiled accordingly.
	private static boolean bIsLittleEndian = true;

	/**
	 * Only the first instance is kept as the shared default; later instances do not replace it
	 * until dispose() runs.
	 */
	public MIInterface() {
		if (xMIInterface == null) {
			xMIInterface = this;
		}
	}

	public static void dispose() {

		xMIInterface = null;
		miSession = null;
		gdbProcess = null;
		commandFactory = null;
	}

	public static MIInterface getDefault() {
		return xMIInterface;
	}

	/**
	 * The cache is filled only while gdbProcess is null, and the last suspended, live target in
	 * the list whose launch holds a GDBProcess wins; once set it is kept until dispose() clears it.
	 */
	private void vSetupConnection() throws MIException {

		// A lot of connection setup is going through here. We will speed up
		// remaining commands by caching some useful variables.
		if (gdbProcess == null) {
			IDebugTarget[] targets = DebugPlugin.getDefault().getLaunchManager().getDebugTargets();
			IDebugTarget iTarget;
			for (int j = 0; j < targets.length; j++) {
				iTarget = targets[j];
				// The launch of another debugger holds no GDBProcess and is passed over.
				if (!iTarget.isTerminated() && iTarget.isSuspended() && (getGdbProcess(iTarget.getLaunch()) != null)) {
					gdbProcess = getGdbProcess(iTarget.getLaunch());
					miSession = gdbProcess.getTarget().getMISession();
					commandFactory = miSession.getCommandFactory();
					// Each session's byte order is known before its first name is decoded.
					setLittleEndian(isEvalLittleEndian());
				}
			}
			if (gdbProcess == null) {
				throw new MIException("MIInterface: No suspended GDB session.");
			}
		}
	}

	private GDBProcess getGdbProcess(ILaunch launch) {
		Object[] launchKids = launch.getChildren();

		GDBProcess xgdbProcess = null;
		for (int i = 0; i < launchKids.length; i++) {
			if (launchKids[i] instanceof GDBProcess) {
				xgdbProcess = (GDBProcess) launchKids[i];
				break;
			}
		}

		return xgdbProcess;
	}

	public String sEvaluateExpression(String expression) throws MIException {

		String result = "";
		vSetupConnection();

		MIVarCreate var = commandFactory.createMIVarCreate(expression);
		miSession.postCommand(var);
		MIVar miVar = var.getMIVarCreateInfo().getMIVar();

		MIVarEvaluateExpression varEvaluate = commandFactory.createMIVarEvaluateExpression(miVar.getVarName());

		miSession.postCommand(varEvaluate);

		MIVarEvaluateExpressionInfo info = varEvaluate.getMIVarEvaluateExpressionInfo();
		result = info.getValue();

		// The variable object is deleted after its value is read so that objects do not pile up in
		// the GDB session across calls.
		MIVarDelete varDel = commandFactory.createMIVarDelete(miVar.getVarName());
		miSession.postCommand(varDel);

		return result;
	}

	public String sGetMemory(long lAddress, int iLength) throws MIException {

		vSetupConnection();

		// Reads iLength / 4 words of 4 bytes in one row, so a length that is not a multiple of 4
		// loses its trailing bytes; 10 bytes reads 2 words.
		MIDataReadMemory mem = commandFactory.createMIDataReadMemory(0L, Long.toString(lAddress), 0, 4, 1, iLength / 4, null);

		miSession.postCommand(mem);

		MIDataReadMemoryInfo info = mem.getMIDataReadMemoryInfo();
		String sReturn = info.toString();

		// The returned data will be parsed to return only the hex data
		int iStartOfData = sReturn.indexOf(sStartOfDataString);
		// If the start marker is absent indexOf gives -1, so the start lands at the marker length
		// rather than at the data.
		iStartOfData += sStartOfDataString.length();
		int iEndOfData = sReturn.indexOf(sEndOfDataString);
		// Requires both markers in the reply; a missing end marker gives -1 and substring throws.
		return sReturn.substring(iStartOfData, iEndOfData);
	}

	public int iEvaluateExpression(String expression) throws MIException {

		String sResult = sEvaluateExpression(expression);
		int iValue = 0;
		try {
			// Integer.decode accepts decimal and 0x hex text; anything else, such as a value with
			// a trailing symbol, is reported and read as 0.
			iValue = Integer.decode(sResult);
		} catch (NumberFormatException e) {
			iValue = 0;
			System.err.println("iEvaluateExpression: " + e.getMessage());
		}

		return iValue;
	}

	public long lEvaluateExpression(String expression) throws MIException {

		String sResult = sEvaluateExpression(expression);
		long lValue = 0;
		try {
			// A value that cannot be decoded becomes 0, which callers treat as an absent address.
			lValue = Long.decode(sResult);
		} catch (NumberFormatException e) {
			lValue = 0;
			System.err.println("lEvaluateExpression: " + e.getMessage());
		}

		return lValue;
	}

	public boolean isLittleEndian() {
		return bIsLittleEndian;
	}

	public void setLittleEndian(boolean bValue) {
		bIsLittleEndian = bValue;
	}

	public boolean isEvalLittleEndian() {
		// Defaults to little endian if the query throws; an empty reply falls back to the
		// configured setting.
		boolean bReturn = true;

		// Unlike the other queries this does not set up the connection first, so commandFactory
		// must already be cached.
		MIGDBShowEndian endian = commandFactory.createMIGDBShowEndian();
		try {
			miSession.postCommand(endian);
			if (endian.getMIShowEndianInfo() != null) {
				bReturn = endian.getMIShowEndianInfo().isLittleEndian();
			} else {
				bReturn = isLittleEndian();
			}
		} catch (MIException e) {
			System.err.println("MIInterface: Unable to ascertain the endian-ness.\n" + e.getMessage());
		}

		return bReturn;
	}

}
