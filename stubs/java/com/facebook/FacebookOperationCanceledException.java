/*
 * Stand-in for the Facebook Android SDK 3's FacebookOperationCanceledException: the user closed a
 * dialog without finishing it.
 */
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
