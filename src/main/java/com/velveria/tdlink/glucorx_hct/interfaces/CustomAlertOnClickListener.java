package com.velveria.tdlink.glucorx_hct.interfaces;

import android.app.Dialog;
import android.view.View;

/**
 * Told when the button of a GuiUtils confirm dialog is pressed.
 */
public interface CustomAlertOnClickListener {
	void onClick(Dialog dialog, View view);
}
