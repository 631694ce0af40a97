/*
 * Implements ILogger by passing each message to AxUtils.axLog with a per-level first argument and
 * 13 as the second, after getMessage adds the tag and a trailing newline.
 */
package com.belneza.cas.network.android;

import com.belneza.RADialer.jni.ax.AxUtils;
import com.belneza.cas.network.ILogger;

/**
 * 
 * Implementation of ILogger that logs through AxUtils.axLog.
 *
 */
public class AndroidLogger implements ILogger{
	
	AndroidLogger(){
		
	}
	
	@Override
	public void d (String tag, String msg){
		AxUtils.axLog(8, 13, getMessage(tag, msg));
	}
	@Override
	public void t (String tag, String msg){
		AxUtils.axLog(4, 13, getMessage(tag, msg));
	}
	@Override
	public void w (String tag, String msg){
		AxUtils.axLog(2, 13, getMessage(tag, msg));
	}
	@Override
	public void e (String tag, String msg){
		AxUtils.axLog(1, 13, getMessage(tag, msg));
	}
	
	/**
	 * For example, tag "Net" with msg "up" gives "Net: up\n", tag "Net:" gives the same, and a
	 * null or empty tag gives "up\n".
	 */
	private String getMessage(String tag, String msg) {
		String result;
		if (tag == null || tag.length() <= 0) {
			result = msg;
		} else {
			if (tag.endsWith(":")) {
				result = tag + " " + msg;
			} else {
				result = tag + ": " + msg;
			}
		}

		// add new line if needed
		if (!result.endsWith("\n")) {
			result += "\n";
		}

		return result;
	}
}
