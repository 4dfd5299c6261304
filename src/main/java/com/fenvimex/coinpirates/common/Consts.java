package com.fenvimex.coinpirates.common;

import java.util.HashMap;
import java.util.Map;

public class Consts {
	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED
	}

	/** product id to {kind, amount}: kinds 1 coin, 2 wall (minutes), 3 luck (minutes), 4 long push */
	private static final Map<String, int[]> s_itemMap = new HashMap<String, int[]>();
	static {
		s_itemMap.put("coin_100", new int[] { 1, 100 });
		s_itemMap.put("wall_30", new int[] { 2, 30 });
		s_itemMap.put("luck_30", new int[] { 3, 30 });
		s_itemMap.put("longpush_10", new int[] { 4, 10 });
	}

	public static Map<String, int[]> getItemMap() {
		return s_itemMap;
	}
}
