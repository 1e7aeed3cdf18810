/*
 * Lets one TextWatcherExtendedListener watch several fields and tell which one changed, because
 * each callback passes this view along with the usual TextWatcher arguments. The inner watcher is
 * added once in the constructor and forwards to whichever listener is set at that moment, so the
 * listener can be set, replaced or cleared later. A second listener hears when Back is released
 * before the keyboard handles it, and receives the current text.
 */
package com.velveria.tdlink.glucorx_hct.widget.edittext;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.velveria.tdlink.glucorx_hct.interfaces.TextWatcherExtendedListener;

/**
 * An EditText that reports text changes, typed or set, with itself as the view, and tells when the
 * soft keyboard is closed with Back.
 */
public class AEditText extends EditText {
    private AEditTextListener mOnImeBack;
    private TextWatcherExtendedListener mTextWatcherExtendedListener;

    public AEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Added after super has run, so text applied by the super constructor is not reported; the
        // null checks below let later changes pass silently while no listener is set.
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (mTextWatcherExtendedListener != null)
                    mTextWatcherExtendedListener.beforeTextChanged(AEditText.this, s, start, count, after);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mTextWatcherExtendedListener != null)
                    mTextWatcherExtendedListener.onTextChanged(AEditText.this, s, start, before, count);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mTextWatcherExtendedListener != null)
                    mTextWatcherExtendedListener.afterTextChanged(AEditText.this, s);
            }
        });
    }

    public void setOnEditTextImeBackListener(AEditTextListener listener) {
        mOnImeBack = listener;
    }

    public void setTextWatcherExtendedListener(TextWatcherExtendedListener listener) {
        mTextWatcherExtendedListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the ACTION_UP half of Back triggers the callback, so one press reports once; the
        // event is still passed to super and its result returned, so the callback does not consume
        // the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && mOnImeBack != null)
            mOnImeBack.onImeBack(this, getText().toString());
        return super.onKeyPreIme(keyCode, event);
    }

    public interface AEditTextListener {
        void onImeBack(AEditText ctrl, String text);
    }
}
