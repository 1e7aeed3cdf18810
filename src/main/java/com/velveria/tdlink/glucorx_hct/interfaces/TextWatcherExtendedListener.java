package com.velveria.tdlink.glucorx_hct.interfaces;

import android.text.Editable;
import android.view.View;

/**
 * A TextWatcher that is also told which view's text changed.
 */
public interface TextWatcherExtendedListener {
    void onTextChanged(View v, CharSequence s, int start, int before, int count);

    void beforeTextChanged(View v, CharSequence s, int start, int count, int after);

    void afterTextChanged(View v, Editable s);
}
