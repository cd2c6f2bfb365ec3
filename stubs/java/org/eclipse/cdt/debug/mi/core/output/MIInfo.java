/*
 * Stand-in for CDT's GDB/MI class of the same name, which no registry here serves: gdb's reply to
 * a command, its result record last.
 */
package org.eclipse.cdt.debug.mi.core.output;

public class MIInfo {

	protected final String sOutput;

	protected final String sRecord;

	/**
	 * Takes raw text; CDT's MIInfo takes a parsed MIOutput.
	 */
	public MIInfo(String sReply) {
		sOutput = sReply;
		sRecord = sReply.substring(sReply.lastIndexOf('\n') + 1);
	}

	/**
	 * Returns the text of the result record's name="..." with the C escapes undone, or null.
	 */
	public String getField(String sName) {
		int i = sRecord.indexOf("," + sName + "=\"");
		if (i < 0) {
			return null;
		}
		StringBuilder xValue = new StringBuilder();
		for (i += sName.length() + 3; sRecord.charAt(i) != '"'; i++) {
			char c = sRecord.charAt(i);
			if (c == '\\') {
				c = sRecord.charAt(++i);
				if (c == 'n') {
					c = '\n';
				} else if (c == 't') {
					c = '\t';
				} else if (Character.isDigit(c)) {
					c = (char) Integer.parseInt(sRecord.substring(i, i + 3), 8);
					i += 2;
				}
			}
			xValue.append(c);
		}
		return xValue.toString();
	}
}
