/*
 * Plain stand-in for the Tencent QQ SDK's error, written for this project.
 */
package com.tencent.tauth;

public class UiError {

	public final int errorCode;
	public final String errorMessage;

	public UiError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	@Override
	public String toString() {
		return errorCode + ": " + errorMessage;
	}
}
