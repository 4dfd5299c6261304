/*
 * Immutable pair of a shown label and its value; either may be null.
 */
package com.fenvimex.coinpirates.common;

public class LabelValueBean {
	private final String mLabel;
	private final String mValue;

	public LabelValueBean(String label, String value) {
		mLabel = label;
		mValue = value;
	}

	public String getLabel() {
		return mLabel;
	}

	public String getValue() {
		return mValue;
	}
}
