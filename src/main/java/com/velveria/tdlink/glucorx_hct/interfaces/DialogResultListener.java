package com.velveria.tdlink.glucorx_hct.interfaces;

import android.support.v4.app.DialogFragment;

/**
 * Result of a dialog: res_id names the button that closed it, params carry its values.
 */
public interface DialogResultListener {
    void onFinish(DialogFragment dialog, int res_id, Object... params);
}
