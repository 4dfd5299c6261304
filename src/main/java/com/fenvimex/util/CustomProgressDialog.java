/*
 * Provides a dialog whose only content is a centred, indeterminate spinner. onCreate builds a
 * RelativeLayout, places the progress bar in it with 10dp margins, and installs it as the dialog
 * view. The three constructors pass their arguments straight to AlertDialog.
 */
package com.fenvimex.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * @file fenvimex/util/CustomProgressDialog.java
 * @brief Helper class for loading animations.
 */
public class CustomProgressDialog
extends AlertDialog {
	
	public CustomProgressDialog(Context context) {
		super(context);
	}

	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public CustomProgressDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		RelativeLayout relativeLayout = new RelativeLayout(getContext());
		
		ProgressBar progressBar;
		progressBar = new ProgressBar(getContext());
		progressBar.setIndeterminate(true);
		
		final RelativeLayout.LayoutParams relativeLayoutParams =
			new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		final int dialogMarginPixels = convertDipToPixels(10, getContext().getResources());

		relativeLayoutParams.setMargins(dialogMarginPixels,dialogMarginPixels,dialogMarginPixels,dialogMarginPixels);
		relativeLayoutParams.alignWithParent = true;

		relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		relativeLayout.addView(progressBar, relativeLayoutParams);

		// Must run before super.onCreate, because AlertDialog installs its content there and reads
		// the view at that point.
		this.setView(relativeLayout);

		super.onCreate(savedInstanceState);
	}
	
	public static int convertDipToPixels(int dip, Resources res) {
		// Multiplies by the screen density, then truncates to int. For example, 10dp at density
		// 1.5 gives 15px, and at density 2.0 gives 20px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, res.getDisplayMetrics());
	}
	
}
