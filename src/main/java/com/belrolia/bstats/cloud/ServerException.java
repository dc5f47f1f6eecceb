/*
 * IOException that carries a numeric error code, one of the ServerResponse constants, alongside
 * its message.
 */
package com.belrolia.bstats.cloud;

import java.io.IOException;

public class ServerException extends IOException {
	
	/**
	 * Standard Java Serializable UID */
	private static final long serialVersionUID = 8737946002206321981L;
	/**
	 * ServerResponse error code */
	private int mErrorCode;
	
	public ServerException(int errorCode, String detailMessage) {
		super(detailMessage);
		mErrorCode = errorCode;
	}
	
	public int getErrorCode() {
		return mErrorCode;
	}
	
}
