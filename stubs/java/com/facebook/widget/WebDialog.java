/*
 * Stand-in for the Facebook Android SDK 3's WebDialog. Facebook's dialog page is not reached here:
 * the "apprequests" dialog completes on show(), sending the request to the recipients in "to", or
 * cancelled when there are none.
 */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Session;

public class WebDialog extends Dialog {
	private final String mAction;
	private final Bundle mParameters;
	private final OnCompleteListener mListener;

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class Builder {
		private final Context mContext;
		private final String mAction;
		private final Bundle mParameters;
		private OnCompleteListener mListener;

		/**
		 * The session is ignored here, while the SDK's builder throws unless the session is open
		 * and sends that session's access token with the dialog.
		 */
		public Builder(Context context, Session session, String action, Bundle parameters) {
			mContext = context;
			mAction = action;
			mParameters = parameters;
		}

		public Builder setOnCompleteListener(OnCompleteListener listener) {
			mListener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(mContext, mAction, mParameters, mListener);
		}
	}

	private WebDialog(Context context, String action, Bundle parameters, OnCompleteListener listener) {
		super(context);
		mAction = action;
		mParameters = parameters;
		mListener = listener;
	}

	@Override
	public void show() {
		super.show();
		String to = mParameters.getString("to");
		Bundle values = null;
		FacebookException error = null;
		if ("apprequests".equals(mAction) && !TextUtils.isEmpty(to)) {
			values = new Bundle();
			values.putString("request", Request.addSentRequest(to, mParameters.getString("message")));
		} else {
			error = new FacebookOperationCanceledException("User canceled the dialog");
		}
		dismiss();
		if (mListener != null) {
			mListener.onComplete(values, error);
		}
	}
}
