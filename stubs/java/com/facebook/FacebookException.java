/*
 * Stand-in for the Facebook Android SDK 3's FacebookException (Facebook's service is not reached
 * here; see README).
 */
package com.facebook;

public class FacebookException extends RuntimeException {
	public FacebookException(String message) {
		super(message);
	}
}
