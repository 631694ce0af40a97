/*
 * Plain holder for an error's code, extended code and description, set together by setFields.
 */
package com.belneza.RADialer.jni.ax;

public class AxErrorCode {
	public int code;
	public int extCode;
	public String desc;

	public void setFields(int code, int extCode, String desc) {
		this.code = code;
		this.extCode = extCode;
		this.desc = desc;
	}

} // AxErrorCode
