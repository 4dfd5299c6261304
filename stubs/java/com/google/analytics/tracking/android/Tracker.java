/*
 * Stand-in for Google Analytics v2's Tracker: it keeps the hits it is handed, for a run to read.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

public class Tracker {
	private final List<String[]> mEvents = new ArrayList<String[]>();
	private final List<Transaction> mTransactions = new ArrayList<Transaction>();

	Tracker() {
	}

	public void trackEvent(String category, String action, String label, Long value) {
		mEvents.add(new String[] { category, action, label, String.valueOf(value) });
	}

	public void trackTransaction(Transaction transaction) {
		mTransactions.add(transaction);
	}

	/** Each event as {category, action, label, value}. */
	public List<String[]> getEvents() {
		return mEvents;
	}

	public List<Transaction> getTransactions() {
		return mTransactions;
	}
}
