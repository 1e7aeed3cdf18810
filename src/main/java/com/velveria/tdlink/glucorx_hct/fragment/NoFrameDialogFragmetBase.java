package com.velveria.tdlink.glucorx_hct.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Base of the record dialogs: a dialog with no frame, title or background of its own; the layout
 * draws all of it.
 */
public class NoFrameDialogFragmetBase extends DialogFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, 0);
	}
}
