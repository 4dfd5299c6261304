package com.fenvimex.gamelauncher;

import android.app.Activity;

/**
 * Shows the promo page, beside the launcher's, in the in-app browser.
 */
public class GamePromo implements Runnable {

	private static final String PROMO_HTML_URL = "https://launcher.example/android/GamePromo.html";

	private final Activity activity;

	public GamePromo(final Activity activity, final BrowserBuilder browserBuilder) {
		this.activity = activity;
	}

	@Override
	public void run() {
		BrowserBuilder.OpenUrl( activity, PROMO_HTML_URL, null, null );
	}

}
