/*
 * Holds a four-part dotted version as an int array and supports parsing, ordering and value
 * equality. parse splits on dots and fills the parts from left to right. isLessThan, equals and
 * hashCode all walk the same four slots, so versions with equal parts compare equal and hash
 * alike.
 */
package com.belneza.RADialer;

public class AppVersion {
	private static final int PART_COUNT = 4;
	int components[] = new int[4];
	public AppVersion(int major, int minor, int sub, int build) {
		components[0] = major; components[1] = minor; components[2] = sub; components[3] = build;
	}
	private AppVersion(final String[] params) {
		int count = Math.min(params.length, PART_COUNT);
		for (int i = 0; i < count; i++) {
			try {
				components[i] = Integer.parseInt(params[i]);
			} catch (NumberFormatException e) {
				components[i] = 0;
				break;
			}
		}
	}
	public static AppVersion parse(final String version) {
		AppVersion res;
		if (version == null) {
			res = new AppVersion(0, 0, 0, 0);
		} else {
			// The dot is escaped because split takes a regex. An empty string gives one empty
			// part, which fails to parse and leaves 0.0.0.0.
			final String params[] = version.split("\\.");
			res = new AppVersion(params);
		}
		return res;
	}
	/**
	 * A version counts as valid when any one of its parts is nonzero.
	 */
	public boolean isValid() {
		for (int i = 0; i < PART_COUNT; i++) {
			if (components[i] != 0) {
				return true;
			}
		}
		return false;
	}
	public int getMajor() { return components[0]; }
	public void setMajor(int val) { components[0] = val; }
	public int getMinor() { return components[1]; }
	public void setMinor(int val) { components[1] = val; }
	public int getSub() { return components[2]; }
	public void setSub(int val) { components[2] = val; }
	public int getBuild() { return components[3]; }
	public void setBuild(int val) { components[3] = val; }
	public boolean isLessThan(final AppVersion other) {
		boolean res = false;
		for (int i = 0; i < PART_COUNT; i++) {
			if (components[i] < other.components[i]) { res = true; break; }
			if (components[i] > other.components[i]) { break; }
		}
		return res;
	}
	/**
	 * Builds a new instance from the four parts without calling super.clone, so the declared
	 * exception is never thrown here.
	 */
	@Override
	public AppVersion clone() throws CloneNotSupportedException {
		AppVersion clone = new AppVersion(components[0], components[1], components[2], components[3]);
		return clone;
	}
	@Override
	public boolean equals(Object o) {
        boolean result = true; 
		if (this != o) {
			if (o instanceof AppVersion) {
				AppVersion lhs = (AppVersion)o;
				for (int i = 0; i < PART_COUNT; i++) {
					if (this.components[i] != lhs.components[i]) { result = false; break; }
				}
			} else {
				result = false;
			}
		}
		return result;
	}
	@Override
	public int hashCode() {
		int result = 17;
		result = 31 * result + components[0];
		result = 31 * result + components[1];
		result = 31 * result + components[2];
		result = 31 * result + components[3];
		return result;
	}
	@Override
	public String toString() {
		// Always prints all four parts, so parse on the result gives back an equal version.
		String result = "" + this.components[0] + '.' + this.components[1] + '.' + this.components[2] + '.' + this.components[3];
		return result;
	}
}
