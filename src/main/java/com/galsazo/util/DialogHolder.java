/*
 * Shows a single reused, non-cancelable AlertDialog holding a caller-supplied view, centered, full
 * width and wrap-content height, with a custom window animation.
 */
package com.galsazo.util;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.galsazo.R;

public class DialogHolder {
	
	private AlertDialog dialog;
	
	public AlertDialog showDialog(Context context ,View view) {
		if (dialog == null) {
			dialog = new AlertDialog.Builder(context).create();
		}
		// The dialog is shown before setContentView, so the caller's view replaces the layout that
		// AlertDialog installs on first show.
		if (!dialog.isShowing()) {
			dialog.show();
		}
		dialog.setContentView(view);
		dialog.setCancelable(false);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.CENTER);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setWindowAnimations(R.style.popwinAnim);
		return dialog;
	}

}
