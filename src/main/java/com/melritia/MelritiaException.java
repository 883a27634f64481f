/*
 * Checked exception for bridge failures, with message-only and chained-cause constructors.
 */
package com.melritia;

public class MelritiaException extends Exception {

	private static final long serialVersionUID = 4793857266743344L;

	public MelritiaException(String reason) {
		super(reason);
	}

	public MelritiaException(String reason, Throwable cause) {
		super(reason,cause);
	}
	
}
