/*
 * Unchecked exception for copybook errors, optionally wrapping an underlying cause.
 */
package com.norsarel.tx.apitoolkit.copybook;

public class CopybookException extends RuntimeException {
	private static final long serialVersionUID = 1891936148263465099L;
	public CopybookException(String message)	{
		super(message);
	}
	/**
	 * Keeps the cause for stack traces.
	 */
	public CopybookException(String message, Exception e) {
		super(message, e);
	}
}
