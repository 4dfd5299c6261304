/*
 * Starts the app and links the Java helpers to the native game library. Loading the class loads
 * the library. onCreate stores the instance for static lookup, gives the context to the system,
 * file, analytics, Facebook, storage, promo-reward and launcher helpers, and adds an empty
 * fragment to the content view. Lifecycle, result and saved-state callbacks are passed on to the
 * analytics and Facebook helpers, and promo rewards reach the engine as coins.
 */
package com.fenvimex.coinpirates;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.fenvimex.coinpirates.common.BaseActivity;
import com.fenvimex.coinpirates.common.SystemInfo;
import com.fenvimex.coinpirates.game.GameActivity;
import com.fenvimex.facebook.FacebookManager;
import com.fenvimex.gamelauncher.GameLauncherManager;
import com.fenvimex.platform.BeePromoReward;
import com.fenvimex.platform.BeePromoRewardDelegate;
import com.fenvimex.platform.analytics.NBGoogleAnalytics;
import com.fenvimex.util.ExternalStorageManager;
import com.fenvimex.util.FileManager;

import java.util.Locale;

/**
 * The app's start: joins the Java parts to the engine, which draws the game in the current fragment.
 */
public class MainActivity extends BaseActivity implements BeePromoRewardDelegate {
	static {
		// Runs once when the class is first initialized, so native methods used later, such as
		// nativeInit and charge, are bound; a missing library makes that initialization fail.
		System.loadLibrary("coinpirates");
	}

	/**
	 * Null until the first onCreate; getMainActivity returns it to code that holds no Activity.
	 */
	private static MainActivity s_mainActivity = null;

	private Fragment mCurrentFragment = null;
	private ExternalStorageManager mExternalStorageManager = null;

	public static MainActivity getMainActivity() {
		return s_mainActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		s_mainActivity = this;

		SystemInfo.setContext(this);
		FileManager.getInstance().Initialize(this);
		NBGoogleAnalytics.setContext(this);
		NBGoogleAnalytics.InitializeInstanceMethods();
		// The saved bundle lets a recreated activity restore the Facebook session.
		FacebookManager.initialize(this, new Handler(Looper.getMainLooper()), savedInstanceState);

		ExternalStorageManager.nativeInit();
		mExternalStorageManager = new ExternalStorageManager();
		mExternalStorageManager.register(this);

		BeePromoReward.getInstance().setContext(this);
		BeePromoReward.getInstance().setDelegate(this);
		// The delegate is set before the check, so a reward found pending can be passed to
		// giveReward.
		BeePromoReward.getInstance().checkPendingReward();

		GameLauncherManager.getInstance(this, Locale.getDefault().getLanguage(), null);

		mCurrentFragment = new Fragment();
		getFragmentManager().beginTransaction().add(android.R.id.content, mCurrentFragment).commit();
	}

	@Override
	protected void onStart() {
		super.onStart();
		NBGoogleAnalytics.activityStart(this);
	}

	@Override
	protected void onStop() {
		NBGoogleAnalytics.activityStop(this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		mExternalStorageManager.unregister(this);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		FacebookManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		FacebookManager.onSaveInstanceState(outState);
	}

	public void removeCurrentFragment() {
		if (mCurrentFragment != null) {
			// commitAllowingStateLoss lets the removal go through even after onSaveInstanceState,
			// where commit would throw.
			getFragmentManager().beginTransaction().remove(mCurrentFragment).commitAllowingStateLoss();
			mCurrentFragment = null;
		}
	}

	@Override
	public void giveReward(int iAmount) {
		GameActivity.charge(iAmount);
	}
}
