/*
 * Unchecked exception thrown when the bootstrapper lookup cannot produce an SMS server address,
 * either with a status-and-body message or wrapping a failed request.
 */
package com.belneza.RADialer.abc;

public class BootstrapFailedException extends RuntimeException {


	private static final long serialVersionUID = 5479553126690342828L;

	public BootstrapFailedException() {
		super();
	}
	
	public BootstrapFailedException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public BootstrapFailedException(String detailMessage) {
		super(detailMessage);
	}

	/**
	 * Wraps a runtime failure from the bootstrapper request, keeping it as the cause.
	 */
	public BootstrapFailedException(Throwable throwable) {
		super(throwable);
	}
}
