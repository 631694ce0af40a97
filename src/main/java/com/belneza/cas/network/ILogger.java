package com.belneza.cas.network;

/**
 * Logger of the CAS client: debug, trace, warning and error lines, each with a tag.
 */
public interface ILogger {

	void d(String tag, String msg);

	void t(String tag, String msg);

	void w(String tag, String msg);

	void e(String tag, String msg);
}
