package com.velveria.tdlink.glucorx_hct.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.velveria.tdlink.glucorx_hct.interfaces.CustomAlertOnClickListener;

public class GuiUtils {

	/**
	 * Shows a message with one OK button. The button calls the listener, or just closes the
	 * dialog when there is none.
	 */
	public static Dialog showConfirmDialog(Context context, boolean cancelable, String title, String message,
			CustomAlertOnClickListener listener) {
		return showDialog(context, cancelable, title, message, listener, false);
	}

	/** The same dialog with its message in large text, for longer help texts. */
	public static Dialog showBigConfirmDialog(Context context, boolean cancelable, String title, String message,
			CustomAlertOnClickListener listener) {
		return showDialog(context, cancelable, title, message, listener, true);
	}

	private static Dialog showDialog(Context context, boolean cancelable, String title, String message,
			final CustomAlertOnClickListener listener, boolean big) {
		final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).setCancelable(cancelable).create();
		dialog.show();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.onClick(dialog, view);
				} else {
					dialog.dismiss();
				}
			}
		});
		if (big) {
			((TextView) dialog.findViewById(android.R.id.message)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		}
		return dialog;
	}

	/** Dismisses the dialog fragment shown under tag, if there is one. */
	public static void dismissDialogFragment(FragmentManager manager, String tag) {
		Fragment fragment = manager.findFragmentByTag(tag);
		if (fragment instanceof DialogFragment) {
			((DialogFragment) fragment).dismissAllowingStateLoss();
		}
	}

	/** Shows the soft keyboard for view when visibility is View.VISIBLE, else hides it. */
	public static void setKeypadVisibility(Context context, View view, int visibility) {
		InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (visibility == View.VISIBLE) {
			manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		} else {
			manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/** A value in the given TypedValue unit (such as COMPLEX_UNIT_DIP) in pixels. */
	public static float convertTypeValueToPixel(Context context, float value, int unit) {
		return TypedValue.applyDimension(unit, value, context.getResources().getDisplayMetrics());
	}
}
