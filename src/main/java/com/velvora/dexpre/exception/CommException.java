package com.velvora.dexpre.exception;

/**
 * A failure while sending to or receiving from the other side; the cause is kept.
 */
public class CommException extends DEException {
	private static final long serialVersionUID = 1L;

	public CommException(String errorMessage, Throwable e) {
		super(errorMessage, e);
	}
}
