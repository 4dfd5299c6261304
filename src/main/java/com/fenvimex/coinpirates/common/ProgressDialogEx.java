/*
 * Shows a title-less, non-cancelable modal dialog whose content is an endlessly spinning image, as
 * a busy indicator. All setup happens in the static show(): it inflates the layout, starts the
 * rotation, applies the dialog style, shows the dialog, then lightens the background dim. Because
 * show() returns null when the window cannot be shown, callers must check for null before
 * dismissing.
 */
package com.fenvimex.coinpirates.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.fenvimex.coinpirates.R;

public class ProgressDialogEx extends Dialog {
	
	protected ProgressDialogEx(Context context) {
		super(context);
	}
	
	protected ProgressDialogEx(Context context, int theme) {
		super(context, theme);
	}
	
	protected ProgressDialogEx(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}
	
	public static ProgressDialogEx show(Context context, CharSequence title, CharSequence message) {
		ProgressDialogEx progressDialogEx = null;
		try {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			View view = inflater.inflate(R.layout.progress_dialog_ex, null);
			
			Bitmap bitmap = BitmapFactory.decodeResource( context.getResources(), R.drawable.hachi_guru );
			ImageView image = (ImageView)view.findViewById(R.id.progress_image);
			

			// The bitmap is decoded only to size the pivot, and the pivot is given in absolute
			// pixels, so a 100x100 image turns about (50,50), one full turn per second.
			RotateAnimation rotate = new RotateAnimation(0, 360, bitmap.getWidth()/2, bitmap.getHeight()/2);
		    rotate.setDuration(1000);
		    rotate.setInterpolator(new LinearInterpolator());
		    rotate.setRepeatCount(Animation.INFINITE);
		    image.startAnimation(rotate);
			
			progressDialogEx = new ProgressDialogEx(context, R.style.progress_dialog_ex);
			// Window features must be requested before setContentView, so this order has to stay.
			progressDialogEx.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialogEx.setCancelable(false);
			progressDialogEx.setContentView(view);
			
			try {
				// A BadTokenException here means the window could not be attached, and null is
				// returned; any other exception is ignored, and setup continues.
				progressDialogEx.show();
				
			} catch (WindowManager.BadTokenException bte) {
				return null;
			} catch (Exception iex) {
			    //	:no-op
			}
			WindowManager.LayoutParams lp = progressDialogEx.getWindow().getAttributes();
			// The dim is applied after show(), and 0.1 keeps the background almost undimmed.
			lp.dimAmount=0.1f;
			progressDialogEx.getWindow().setAttributes(lp);
			
		} catch(WindowManager.BadTokenException bte) {
			// This outer catch covers a BadTokenException raised before the inner show() attempt.
			progressDialogEx = null;
		}
		return progressDialogEx;
	}
}
