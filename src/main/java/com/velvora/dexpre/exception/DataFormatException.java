package com.velvora.dexpre.exception;

/**
 * Configuration or data that does not have the form Dexpre expects.
 */
public class DataFormatException extends DEException {
	private static final long serialVersionUID = 1L;

	public DataFormatException(String errorMessage) {
		super(errorMessage);
	}
}
