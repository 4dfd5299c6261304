/*
 * Stand-in for Google Analytics v2's Transaction: the purchase hit that the tracker is handed and
 * keeps as it is.
 */
package com.google.analytics.tracking.android;

public final class Transaction {
}
