/*
 * Stand-in for the game's native engine (not here): shadows GameActivity's JNI entry points and
 * holds what the engine would: the coins, wall and luck seconds and long-push stock, a state buffer
 * made from them with its check, and the reason when a check fails. An empty or a corrupt state is
 * input that a run sets.
 */
package standin.engine;

import com.fenvimex.coinpirates.game.GameActivity;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GameActivity.class)
public class ShadowGameActivity {
	public static int s_coins;
	public static int s_wallSeconds;
	public static int s_luckSeconds;
	public static int s_longPushStock;
	/** input: getStateData gives an empty buffer */
	public static boolean s_emptyState;
	/** input: getStateData gives a buffer whose checksum is wrong */
	public static boolean s_corruptState;
	private static String s_stateDataError;

	public static void reset() {
		s_coins = s_wallSeconds = s_luckSeconds = s_longPushStock = 0;
		s_emptyState = s_corruptState = false;
		s_stateDataError = "";
	}

	@Implementation
	protected static void charge(int coins) {
		s_coins += coins;
	}

	@Implementation
	protected static void wallUp(int seconds) {
		s_wallSeconds += seconds;
	}

	@Implementation
	protected static void luckUp(int seconds) {
		s_luckSeconds += seconds;
	}

	@Implementation
	protected static void addLongPushStock(int stock) {
		s_longPushStock += stock;
	}

	/** "version,coins,wall,luck,longPush,crc32" in ASCII. */
	@Implementation
	protected static byte[] getStateData(int versionCode, boolean force) {
		if (s_emptyState) {
			return new byte[0];
		}
		String body = versionCode + "," + s_coins + "," + s_wallSeconds + "," + s_luckSeconds + "," + s_longPushStock;
		long checksum = checksum(body) ^ (s_corruptState ? 1 : 0);
		return (body + "," + checksum).getBytes(StandardCharsets.US_ASCII);
	}

	@Implementation
	protected static boolean checkStateData(byte[] stateData, int versionCode) {
		String state = new String(stateData, StandardCharsets.US_ASCII);
		int end = state.lastIndexOf(',');
		if (state.split(",").length != 6) {
			s_stateDataError = "state has " + stateData.length + " bytes, not 6 fields";
		} else if (!state.startsWith(versionCode + ",")) {
			s_stateDataError = "state is not of version " + versionCode;
		} else if (!String.valueOf(checksum(state.substring(0, end))).equals(state.substring(end + 1))) {
			s_stateDataError = "state checksum mismatch";
		} else {
			s_stateDataError = "";
			return true;
		}
		return false;
	}

	@Implementation
	protected static String getStateDataError() {
		return s_stateDataError;
	}

	private static long checksum(String body) {
		CRC32 crc = new CRC32();
		crc.update(body.getBytes(StandardCharsets.US_ASCII));
		return crc.getValue();
	}
}
