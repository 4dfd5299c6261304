/*
 * Stand-in for the Facebook Android SDK 3's FacebookRequestError: the error of a failed Graph
 * request.
 */
package com.facebook;

public final class FacebookRequestError {
	private final String mErrorMessage;

	FacebookRequestError(String errorMessage) {
		mErrorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	@Override
	public String toString() {
		return "FacebookRequestError: " + mErrorMessage;
	}
}
