/*
 * Stand-in for the Facebook Android SDK 3's SessionState.
 */
package com.facebook;

public enum SessionState {
	CREATED, CREATED_TOKEN_LOADED, OPENED, CLOSED;

	public boolean isOpened() {
		return this == OPENED;
	}

	public boolean isClosed() {
		return this == CLOSED;
	}
}
