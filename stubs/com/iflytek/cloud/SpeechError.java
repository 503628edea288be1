package com.iflytek.cloud;

/**
 * Stand-in for the iFlytek MSC SDK's error (the iFlytek service can't be had): a code and a
 * description.
 */
public class SpeechError extends Exception {

	private final int errorCode;

	public SpeechError(int errorCode, String description) {
		super(description);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	/** The description, with the code in brackets when asked. */
	public String getPlainDescription(boolean withCode) {
		return withCode ? getMessage() + "(错误码:" + errorCode + ")" : getMessage();
	}
}
