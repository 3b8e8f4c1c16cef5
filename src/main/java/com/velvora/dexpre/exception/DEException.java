/*
 * Checked exception that carries an error message and, through the two-argument constructor, an
 * underlying cause.
 */
package com.velvora.dexpre.exception;

public class DEException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public DEException(String errorMessage, Throwable e) {
		super(errorMessage, e);
	}

	public DEException(String errorMessage) {
		super(errorMessage);
	}
	
}
