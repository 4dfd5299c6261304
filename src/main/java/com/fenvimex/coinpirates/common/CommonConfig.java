package com.fenvimex.coinpirates.common;

public class CommonConfig {
	/** The number in the text, or 0 where there is none. */
	public static int getStringToInt(String text) {
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
