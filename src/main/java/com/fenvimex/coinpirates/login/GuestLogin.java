package com.fenvimex.coinpirates.login;

import android.content.Context;
import android.provider.Settings;

public class GuestLogin {
	/** This device's id, or "" when the device has none; never null. */
	public static String getDeviceId(Context context) {
		String lDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return (lDeviceId == null) ? "" : lDeviceId;
	}
}
