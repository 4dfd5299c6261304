/*
 * Checks that completing a purchase through GameDataAccess.chageCoin credits the engine counters
 * for its product, logs a purchase event, saves the game state into one of two alternating
 * preference slots and clears the pending purchase record. setUp seeds that pending record, so
 * each test can see whether a run removed it or left it. slot rebuilds a saved state from the
 * longs it is packed into, and events flattens the tracker's events into strings. The failure
 * tests expect a report to reach GameServer, carrying device and version fields and the state
 * bytes, while no slot is written.
 */
package coinpirates.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import com.fenvimex.coinpirates.MainActivity;
import com.fenvimex.coinpirates.common.Consts;
import com.fenvimex.coinpirates.game.GameActivity;
import com.fenvimex.coinpirates.game.GameDataAccess;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.engine.ShadowGameActivity;
import standin.server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class GameDataAccessTest {
	private MainActivity mActivity;
	private SharedPreferences mPurchase;
	private SharedPreferences mLastTime;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		mActivity = TestSupport.start();
		mPurchase = mActivity.getSharedPreferences("KEY_GAME_INAPP_PURCHASE", Context.MODE_PRIVATE);
		// A pending coin_100 purchase is stored before each test. Successful saves must remove it,
		// while failed or unknown purchases must leave a record behind.
		mPurchase.edit().putString("KEY_GAME_SAVE_PURCHASE", "coin_100").putInt("KEY_GAME_SAVE_PURCHASE_TYPE", 1).commit();
		mLastTime = mActivity.getSharedPreferences("KEY_PREF_LAST_TIME", Context.MODE_PRIVATE);
	}

	private void buy(String productId) {
		// Every call uses the same order id and the PURCHASED state, so only the product id
		// differs between purchases.
		new GameDataAccess(mActivity, "order-1", Consts.PurchaseState.PURCHASED, productId).chageCoin(mActivity);
	}

	/** The state kept in the slot: its size, then its longs unpacked little-endian. */
	private byte[] slot(int slot) {
		// A slot that was never written gives -1 here, so new byte[-1] throws
		// NegativeArraySizeException; only read slots the test has saved.
		int size = mLastTime.getInt("KEY_GAME_SAVE_SIZE_" + slot, -1);
		byte[] state = new byte[size];
		for (int i = 0; i < size; i++) {
			// Shift binds looser than multiplication, so byte i is long i>>3 shifted right by
			// (i&7)*8 bits, and the cast keeps the low 8 bits; byte 10, for example, is bits 16 to
			// 23 of long 1. Missing longs read as 0.
			state[i] = (byte) (mLastTime.getLong("KEY_GAME_SAVE_BINARY_" + slot + "_" + (i >> 3), 0) >> (i & 7) * 8);
		}
		return state;
	}

	private List<String> events() {
		List<String> events = new ArrayList<String>();
		for (String[] event : EasyTracker.getTracker().getEvents()) {
			// Each event's parts are comma-joined, so an event reads like
			// purchase,finish,coin_100,1.
			events.add(String.join(",", event));
		}
		return events;
	}

	@Test
	public void eachKindReachesTheEngineAndTheStateIsSaved() {
		buy("coin_100");
		// From an empty store the first save goes to slot 1, and the index names the slot last
		// written; after four saves it is back at 0.
		assertEquals(1, mLastTime.getInt("KEY_GAME_SAVE_INDEX", -1));
		buy("wall_30");
		buy("luck_30");
		buy("longpush_10");

		assertEquals(100, ShadowGameActivity.s_coins);
		assertEquals(30 * 60, ShadowGameActivity.s_wallSeconds);
		assertEquals(30 * 60, ShadowGameActivity.s_luckSeconds);
		assertEquals(10, ShadowGameActivity.s_longPushStock);
		// The expected label for longpush_10 is longPush_10, with a capital P, unlike the product
		// id.
		assertTrue(events().containsAll(Arrays.asList("purchase,finish,coin_100,1", "purchase,finish,wall_30,1", "purchase,finish,luck_30,1", "purchase,finish,longPush_10,1")));
		assertEquals(0, mLastTime.getInt("KEY_GAME_SAVE_INDEX", -1));
		// The fourth save went to slot 0 and must hold exactly the bytes getStateData(1, false)
		// gives.
		assertArrayEquals(GameActivity.getStateData(1, false), slot(0));
		assertTrue(mLastTime.contains("KEY_GAME_LAST_TIME"));
		assertEquals("1.0", mLastTime.getString("KEY_APP_VERSION_NAME", null));
		assertEquals(1, mLastTime.getInt("KEY_APP_VERSION_CODE", 0));
		assertFalse(mPurchase.contains("KEY_GAME_SAVE_PURCHASE"));
		assertFalse(mPurchase.contains("KEY_GAME_SAVE_PURCHASE_TYPE"));
	}

	@Test
	public void unknownProductChangesNothing() {
		buy("no_such_product");
		assertEquals(0, ShadowGameActivity.s_coins);
		// An unknown product must write no key at all to the last-time preferences and send no
		// report.
		assertTrue(mLastTime.getAll().isEmpty());
		assertEquals("coin_100", mPurchase.getString("KEY_GAME_SAVE_PURCHASE", null));
		assertTrue(GameServer.getReports().isEmpty());
	}

	@Test
	public void slotsAlternateAndKeepTheOtherWhole() {
		// Large counter values make the saved state longer than 40 bytes, so the later zero-valued
		// state is shorter and leaves stale longs to detect.
		ShadowGameActivity.s_coins = ShadowGameActivity.s_wallSeconds = ShadowGameActivity.s_luckSeconds = 2000000000;
		buy("coin_100");
		byte[] longState = slot(1);
		assertTrue(longState.length > 40);

		ShadowGameActivity.s_coins = ShadowGameActivity.s_wallSeconds = ShadowGameActivity.s_luckSeconds = 0;
		buy("coin_100");
		assertEquals(0, mLastTime.getInt("KEY_GAME_SAVE_INDEX", -1));
		// Writing slot 0 must leave the other slot byte for byte as it was.
		assertArrayEquals(longState, slot(1));
		byte[] shortState = slot(0);
		assertArrayEquals(GameActivity.getStateData(1, false), shortState);

		buy("coin_100");
		assertArrayEquals(GameActivity.getStateData(1, false), slot(1));
		// Rounding up, n bytes need (n+7)/8 longs; a 12-byte state, for example, uses longs 0 and
		// 1.
		int longs = (slot(1).length + 7) / 8;
		for (String key : mLastTime.getAll().keySet()) {
			if (key.startsWith("KEY_GAME_SAVE_BINARY_1_")) {
				// The key prefix is 23 characters long, so the substring is the long's index; no
				// index from the longer state may remain.
				assertTrue(key, Integer.parseInt(key.substring(23)) < longs);
			}
		}
	}

	@Test
	public void failedCheckIsReportedAndNothingIsSaved() {
		Settings.Secure.putString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		// The stored IMEI differs from the Android id only in letter case, and the report is
		// expected to carry the member id m42.
		mActivity.getSharedPreferences("GuestRegist", Context.MODE_PRIVATE).edit().putString("IMEI", "A1B2C3").putString("MEMBER_ID", "m42").commit();
		// This makes the state check fail, which the test expects as report code 103.
		ShadowGameActivity.s_corruptState = true;
		buy("coin_100");

		GameServer.Report report = GameServer.getReports().get(0);
		byte[] state = GameActivity.getStateData(1, false);
		assertEquals("a1b2c3", report.fields.get("device_info"));
		assertEquals(Build.FINGERPRINT, report.fields.get("fingerprint"));
		assertEquals("m42", report.fields.get("fenvimex_id"));
		assertEquals("1.0", report.fields.get("version_name"));
		assertEquals("1", report.fields.get("version_code"));
		assertEquals("103", report.fields.get("report_code"));
		assertEquals("state checksum mismatch", report.fields.get("report_message"));
		assertEquals(String.valueOf(state.length), report.fields.get("savedata_size"));
		assertArrayEquals(state, report.files.get("savedata"));
		File dump = new File(mActivity.getFilesDir(), "error_report.dat");
		// The first report was accepted, so no dump file is written.
		assertFalse(dump.exists());
		assertFalse(mLastTime.contains("KEY_GAME_SAVE_INDEX"));
		assertEquals("coin_100", mPurchase.getString("KEY_GAME_SAVE_PURCHASE", null));

		mActivity.getSharedPreferences("GuestRegist", Context.MODE_PRIVATE).edit().putString("IMEI", "other").commit();
		GameServer.setReportStatus(500);
		buy("coin_100");
		// Once the stored IMEI no longer matches the Android id, the member id is sent empty.
		assertEquals("", GameServer.getReports().get(1).fields.get("fenvimex_id"));
		// With the server answering 500, the report is kept in error_report.dat instead.
		assertTrue(dump.exists());
	}

	@Test
	public void emptyStateIsReportedAndThePurchaseStaysPending() {
		ShadowGameActivity.s_emptyState = true;
		buy("wall_30");

		GameServer.Report report = GameServer.getReports().get(0);
		assertEquals("0", report.fields.get("savedata_size"));
		assertEquals("in App Billing Save Error orderId=order-1  and purchaseState=PURCHASED", report.fields.get("report_message"));
		// An empty state attaches no savedata file and reports size 0.
		assertTrue(report.files.isEmpty());
		assertEquals("wall_30", mPurchase.getString("KEY_GAME_SAVE_PURCHASE", null));
		// The pending record is overwritten with the failed product, stored with type 2 for
		// wall_30.
		assertEquals(2, mPurchase.getInt("KEY_GAME_SAVE_PURCHASE_TYPE", 0));
		assertFalse(mLastTime.contains("KEY_GAME_SAVE_INDEX"));
	}
}
