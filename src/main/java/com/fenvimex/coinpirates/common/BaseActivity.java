package com.fenvimex.coinpirates.common;

import android.app.Activity;

/**
 * Base of the app's activities: shows and hides the progress dialog for work such as Facebook's
 * requests, which may be started from the engine's thread.
 */
public class BaseActivity extends Activity {
	private ProgressDialogEx mProgressDialog = null;

	public void startProgress() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mProgressDialog == null) {
					mProgressDialog = ProgressDialogEx.show(BaseActivity.this, null, null);
				}
			}
		});
	}

	public void dismissProgress() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
			}
		});
	}
}
