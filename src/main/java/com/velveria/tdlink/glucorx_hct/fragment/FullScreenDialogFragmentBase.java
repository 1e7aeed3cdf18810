/*
 * Makes subclasses untitled dialogs in the full-screen dialog theme; setStyle runs in onCreate,
 * before any view is built.
 */
package com.velveria.tdlink.glucorx_hct.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.velveria.tdlink.glucorx_hct.R;

public class FullScreenDialogFragmentBase extends DialogFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.Theme_FullScreenDialog);
	}
}
