package com.fenvimex.coinpirates.game;

/**
 * The engine's static JNI entry points for the game's state.
 */
public class GameActivity {
	public static native void charge(int coins);

	public static native void wallUp(int seconds);

	public static native void luckUp(int seconds);

	public static native void addLongPushStock(int stock);

	public static native byte[] getStateData(int versionCode, boolean force);

	public static native boolean checkStateData(byte[] stateData, int versionCode);

	public static native String getStateDataError();
}
