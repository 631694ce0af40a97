package com.belneza.RADialer.jni.ax;

/**
 * A log group or log level of the native logger, as AxUtils.getLogGroups(), getLogLevels() and
 * getLogGroupById() return it: its name, its short tag and its bit in the log mask.
 */
public class LogItem {
	private final String name;
	private final String abbr;
	private final int bitMask;

	public LogItem(String name, String abbr, int bitMask) {
		this.name = name;
		this.abbr = abbr;
		this.bitMask = bitMask;
	}

	public String getName() {
		return name;
	}

	public String getAbbr() {
		return abbr;
	}

	public int getBitMask() {
		return bitMask;
	}

} // LogItem
