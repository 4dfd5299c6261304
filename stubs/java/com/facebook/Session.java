/*
 * Stand-in for the Facebook Android SDK 3's Session. Facebook's login page and app are not reached
 * here: opening a session opens it at once and calls the callback with OPENED; save and restore
 * keep its state in the Bundle.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

public class Session {
	private static final String KEY_STATE = "com.facebook.Session.state";

	private static Session s_activeSession = null;

	private SessionState mState = SessionState.CREATED;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static final class OpenRequest {
		private StatusCallback mCallback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			mCallback = callback;
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}
	}

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return s_activeSession;
	}

	public static void setActiveSession(Session session) {
		s_activeSession = session;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		session.open(callback);
		return session;
	}

	public static Session restoreSession(Context context, Object tokenCachingStrategy, StatusCallback callback, Bundle bundle) {
		Session session = new Session(context);
		String state = bundle.getString(KEY_STATE);
		if (state != null) {
			session.mState = SessionState.valueOf(state);
		}
		return session;
	}

	public static void saveSession(Session session, Bundle bundle) {
		if (session != null) {
			bundle.putString(KEY_STATE, session.mState.name());
		}
	}

	/** Facebook's login activity is never started here, so no result is Facebook's. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public SessionState getState() {
		return mState;
	}

	public boolean isOpened() {
		return mState.isOpened();
	}

	public boolean isClosed() {
		return mState.isClosed();
	}

	public void openForRead(OpenRequest openRequest) {
		open(openRequest.mCallback);
	}

	public void closeAndClearTokenInformation() {
		mState = SessionState.CLOSED;
	}

	private void open(StatusCallback callback) {
		mState = SessionState.OPENED;
		if (callback != null) {
			callback.call(this, mState, null);
		}
	}
}
