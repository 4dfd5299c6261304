/*
 * Applies a finished in-app purchase to the running game and then saves the game state. chageCoin
 * looks up the product id in the Consts item map, calls the matching GameActivity grant, and then
 * calls saveData. The pending purchase keys are cleared only when that save succeeds. saveData
 * takes binary state from GameActivity and validates it; valid data is packed into alternating
 * preference slots, and any failure goes to sendErrorReport, which posts device, version and an
 * optional save-file attachment over HTTP. The version name and code are read once in the
 * constructor and used by both saves and reports.
 */
package com.fenvimex.coinpirates.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.fenvimex.coinpirates.common.Coins7Log;
import com.fenvimex.coinpirates.common.Consts;
import com.fenvimex.coinpirates.common.HttpRequestHelper;
import com.fenvimex.coinpirates.login.GuestLogin;
import com.fenvimex.platform.analytics.NBGoogleAnalytics;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

public class GameDataAccess {
	private Context mContext;
	private String mOrderId;
	private Consts.PurchaseState mPurchaseState;
	private String mProductId;
	private String m_versionName;
	/**
	 * Set from PackageInfo in the constructor; if the lookup throws, it stays 0 and m_versionName
	 * stays null.
	 */
	private int m_versionCode;

	static private final int SAVE_PAUSE = 100;
	static private final int SAVE_SHOP_CHARGE = 103;
	/**
	 * In saveData, save codes below this value send a report when validation fails.
	 */
	static private final int SAVE_ON_NATIVE_ERRROR = 1000;

	public GameDataAccess(Context context, String orderId, Consts.PurchaseState purchaseState, String productId) {
		mContext = context;
		mOrderId = orderId;
		mPurchaseState = purchaseState;
		mProductId = productId;
		try {
			PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
			m_versionName = packageInfo.versionName;
			m_versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Noop
		}
	}
	
	/**
	 * The item array holds the grant type in [0] and the amount in [1]; wall and luck amounts are
	 * multiplied by 60, so type 2 with amount 5 calls wallUp(300). An unknown product does nothing
	 * and saves nothing, while a known product with a type outside 1..4 grants nothing but is
	 * still saved.
	 */
	public void chageCoin(Context context) {
		Map<String, int[]> itemMap = Consts.getItemMap();
		int lArray[] = itemMap.get(mProductId);
		if (lArray != null) {
			Coins7Log.d("Coin", "start charge Coint");
			if (lArray[0] == 1) {
				Coins7Log.e("InAppBilling", "GameDataAccess.chageCoin COIN charging" + lArray[1]);
				//here charge coin
				GameActivity.charge(lArray[1]);
				NBGoogleAnalytics.trackEvent("purchase", "finish", "coin_"+String.valueOf(lArray[1]), 1L);
			} else if (lArray[0] == 2) {
				Coins7Log.e("InAppBilling", "GameDataAccess.chageCoin WALL charging" + lArray[1]);
				//here charge wall
				GameActivity.wallUp(lArray[1] * 60 );
				NBGoogleAnalytics.trackEvent("purchase", "finish", "wall_"+String.valueOf(lArray[1]), 1L);
			} else if (lArray[0] == 3) {
				Coins7Log.e("InAppBilling", "GameDataAccess.chageCoin LUCK charging" + lArray[1]);
				//here charge luck
				GameActivity.luckUp(lArray[1] * 60 );
				NBGoogleAnalytics.trackEvent("purchase", "finish", "luck_"+String.valueOf(lArray[1]), 1L);
			} else if (lArray[0] == 4) {
				Coins7Log.e("InAppBilling", "GameDataAccess.chageCoin LONGPUSH charging" + lArray[1]);
				//here add longPushStock
				GameActivity.addLongPushStock( lArray[1] );
				NBGoogleAnalytics.trackEvent("purchase", "finish", "longPush_"+String.valueOf(lArray[1]), 1L);
			}
			// Both pending purchase keys are removed only after a successful save, so they stay
			// stored whenever saveData returns false.
			boolean bSaved = saveData(SAVE_SHOP_CHARGE);
			if(bSaved == true) {
				SharedPreferences preference = context.getSharedPreferences("KEY_GAME_INAPP_PURCHASE", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preference.edit();
				editor.remove("KEY_GAME_SAVE_PURCHASE");
				editor.remove("KEY_GAME_SAVE_PURCHASE_TYPE");
				editor.commit();
			}

		}

	}

	/**
	 * Returns true only when the state is non-empty and passes checkStateData; both failure paths
	 * return false.
	 */
	private boolean saveData(int saveCode) {
		Coins7Log.e("GameDataAccess", "saveData: " + saveCode);

		byte[] lBinaryData = GameActivity.getStateData(m_versionCode, false);

		if (lBinaryData.length > 0) {
			boolean lCheckResult = GameActivity.checkStateData(lBinaryData, m_versionCode);
			Coins7Log.e("saveData", "checkStateData["+saveCode+"]: " + lCheckResult);
			if (lCheckResult == false) {
				// SAVE_SHOP_CHARGE (103) is below 1000, so a purchase save that fails validation
				// is always reported.
				if (saveCode < SAVE_ON_NATIVE_ERRROR) {
					sendErrorReport(saveCode, GameActivity.getStateDataError(), lBinaryData);
				}
				// Nothing is saved, so callers keep the pending purchase keys.
				return false;
			}
			saveDataPreference(saveCode, lBinaryData);
		} else {
			// Empty state can't be saved, so the order id and purchase state go into the report,
			// and the product is recorded through saveCoinPreference instead.
			sendErrorReport(saveCode, "in App Billing Save Error orderId=" + mOrderId + "  and purchaseState=" +  mPurchaseState,lBinaryData);
			saveCoinPreference(saveCode);
			Coins7Log.e("saveData", "getStateData() is failed." + m_versionCode);
			return false;
		}
		return true;
		
	}

	private void sendErrorReport(int saveCode, String state, byte[] saveData) {
		String lFenvimexId = "";
		String aMemberId = loadGuest();
		if (aMemberId != null) {
			lFenvimexId = aMemberId;
		}

		String lRegisteredVersionName;
		String lRegisteredVersionCode;
		// Both constants in this class are 100 or more, so with 103 the report carries only the
		// current version; codes below 100 would send "stored -> current", such as "0 -> 12" when
		// no code was ever stored.
		if (saveCode >= SAVE_PAUSE) {
			lRegisteredVersionName = m_versionName;
			lRegisteredVersionCode = String.valueOf(m_versionCode);
		} else {
			SharedPreferences preference = mContext.getSharedPreferences("KEY_PREF_LAST_TIME", Context.MODE_PRIVATE);
			lRegisteredVersionName = preference.getString("KEY_APP_VERSION_NAME", "") + " -> " + m_versionName;
			lRegisteredVersionCode = String.valueOf(preference.getInt("KEY_APP_VERSION_CODE", 0)) + " -> " + String.valueOf(m_versionCode);
		}

		HttpRequestHelper lRequester = new HttpRequestHelper("https://reports.example/.req_out.php");

		lRequester.setParameter("device_info", GuestLogin.getDeviceId(mContext));
		lRequester.setParameter("fingerprint", Build.FINGERPRINT);
		lRequester.setParameter("fenvimex_id", lFenvimexId);
		lRequester.setParameter("version_name", lRegisteredVersionName);
		lRequester.setParameter("version_code", lRegisteredVersionCode);
		lRequester.setParameter("report_code", String.valueOf(saveCode));
		lRequester.setParameter("report_message", state);
		lRequester.setParameter("savedata_size", String.valueOf(saveData.length));

		// If writing the file throws, the attachment parameter is never set, but the request is
		// still sent without it.
		try {
			if (saveData.length > 0) {
				FileOutputStream cOutFile = mContext.openFileOutput("error_report.dat", Context.MODE_PRIVATE);
				try {
					cOutFile.write(saveData);
				} finally {
					cOutFile.close();
				}

				lRequester.setParameterMaltipart("savedata", mContext.getFilesDir().getAbsolutePath() + "/error_report.dat");
			}
		} catch (IOException e) {
			Coins7Log.e("sendErrorReport", "error_report.dat: " + e.getMessage());
		}

		// The temporary file is deleted only when the request succeeds; after an HTTP failure it
		// stays in the files directory.
		if (lRequester.execute()) {
			Coins7Log.i("sendErrorReport", "send");
			mContext.deleteFile("error_report.dat");
		} else {
			Coins7Log.e("http error", "statusCode: " + lRequester.getStatusCode());
		}
	}


	/**
	 * The keys are removed and then written again in one commit, so a product missing from the
	 * item map leaves them cleared and only updates the last time.
	 */
	private void saveCoinPreference(int saveCode) {
		SharedPreferences preference = mContext.getSharedPreferences("KEY_GAME_INAPP_PURCHASE", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = preference.edit();
		editor.remove("KEY_GAME_SAVE_PURCHASE");
		editor.remove("KEY_GAME_SAVE_PURCHASE_TYPE");
		long nowTime = System.currentTimeMillis();
		editor.putLong("KEY_GAME_LAST_TIME", nowTime);
		Map<String, int[]> itemMap = Consts.getItemMap();
		int lArray[] = itemMap.get(mProductId);
		if (lArray != null) {
			String stringVal = mProductId;
			int typeVal = lArray[0];

			editor.putString("KEY_GAME_SAVE_PURCHASE", stringVal);
			editor.putInt("KEY_GAME_SAVE_PURCHASE_TYPE", typeVal);
		}
		editor.commit();
	}

	/**
	 * Uses two slots: it writes to the slot that is not current and switches KEY_GAME_SAVE_INDEX
	 * in the same commit, so the previous slot is still complete until that commit. For example,
	 * with an index of 0, slot 1 is written and the index becomes 1.
	 */
	private void saveDataPreference(int saveCode, byte[] saveData) {
		SharedPreferences preference = mContext.getSharedPreferences("KEY_PREF_LAST_TIME", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		int lSlot = preference.getInt("KEY_GAME_SAVE_INDEX", 0);
		lSlot = (lSlot + 1) & 1;
		int orgSize = preference.getInt("KEY_GAME_SAVE_SIZE_" + lSlot, 0);
		String key = "KEY_GAME_SAVE_BINARY_" + lSlot + "_";
		int i;
		// remove longs of the slot being written from saveData.length&~7 up to orgSize
		for (i = saveData.length & ~7; i < orgSize; i += 8) {
			editor.remove(key + (i >> 3));
		}

		editor.putInt("KEY_GAME_SAVE_SIZE_" + lSlot, saveData.length);

		long data = 0;
		// pack every 8 bytes little-endian into one long
		for (i = 0; i < saveData.length; ++i) {
			int shift = i & 7;
			if (shift == 0)
				data = saveData[i] & 0xffL;
			else
				data |= ((long) saveData[i] << shift * 8) & (0xffL << shift * 8);
			if (shift == 7) {
				editor.putLong(key + (i >> 3), data);
			}
		}
		// Writes the last partial group, whose long was reset at its shift-0 byte; for 20 bytes,
		// bytes 16..19 are stored under index 2.
		if ((saveData.length & 7) != 0) {
			editor.putLong(key + (saveData.length >> 3), data);
		}
		editor.putInt("KEY_GAME_SAVE_INDEX", lSlot);

		long nowTime = System.currentTimeMillis();
		editor.putLong("KEY_GAME_LAST_TIME", nowTime);
		editor.putString("KEY_APP_VERSION_NAME", m_versionName);
		Coins7Log.i("version", m_versionName);
		editor.putInt("KEY_APP_VERSION_CODE", m_versionCode);

		editor.remove("KEY_GAME_SAVE_DATA");

		editor.commit();

	}

	/**
	 * Returns null unless checkGuestData confirms that the stored IMEI matches this device.
	 */
	private String loadGuest() {
		String lRetStrId = null;
		if (checkGuestData()) {
			SharedPreferences aPreference = mContext.getSharedPreferences("GuestRegist", Context.MODE_PRIVATE);
			lRetStrId = aPreference.getString("MEMBER_ID", null);
			Coins7Log.d("GUEST", "GameDataAccess.loadGuest=" + lRetStrId);
		}
		return lRetStrId;
	}

	private boolean checkGuestData() {
		String cImei = GuestLogin.getDeviceId(mContext);
		SharedPreferences aPreference = mContext.getSharedPreferences("GuestRegist", Context.MODE_PRIVATE);
		String rImei = aPreference.getString("IMEI", null);

		// The member id is reported only when the stored IMEI matches this device id, ignoring
		// case; otherwise fenvimex_id is empty.
		if (rImei != null && cImei.equalsIgnoreCase(rImei))
			return true;
		else
			return false;
	}
}
