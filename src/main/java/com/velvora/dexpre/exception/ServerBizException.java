package com.velvora.dexpre.exception;

/**
 * A business error that a BizProcesser throws; ServerBean logs it at info and answers with the
 * error messages.
 */
public class ServerBizException extends DEException {
	private static final long serialVersionUID = 1L;

	public ServerBizException(String errorMessage) {
		super(errorMessage);
	}
}
