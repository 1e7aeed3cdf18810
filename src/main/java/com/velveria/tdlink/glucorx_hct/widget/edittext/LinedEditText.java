/*
 * A multi-line note field that draws horizontal rules behind its text lines. Like AEditText, it
 * reports its text when Back is released before the keyboard handles it.
 */
package com.velveria.tdlink.glucorx_hct.widget.edittext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * A note field ruled like writing paper, which tells its listener when Back closes the keyboard.
 */
public class LinedEditText extends EditText {
    public interface LinedEditTextListener {
        void onImeBack(LinedEditText ctrl, String text);
    }

    private LinedEditTextListener mOnImeBack;
    private final Paint mPaint = new Paint();

    public LinedEditText(Context context) {
        super(context);
    }

    public LinedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnEditTextImeBackListener(LinedEditTextListener listener) {
        mOnImeBack = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && mOnImeBack != null) {
            mOnImeBack.onImeBack(this, getText().toString());
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The rules are painted in the current hint color, so they follow whatever hint color the
        // field has.
        mPaint.setColor(getCurrentHintTextColor());
        int lineHeight = getLineHeight();
        int bottom = getHeight() + getScrollY();
        // Rules start one line height below the top padding and repeat every line height to the
        // bottom of the visible area; adding getScrollY keeps the rules under scrolled text. For
        // example, padding 8, line height 40, height 200 and scroll 0 give rules at 48, 88, 128
        // and 168.
        for (int y = getPaddingTop() + lineHeight; y < bottom; y += lineHeight) {
            canvas.drawLine(getPaddingLeft(), y, getWidth() - getPaddingRight(), y, mPaint);
        }
        // The rules are drawn before super.onDraw so the text is painted over them.
        super.onDraw(canvas);
    }
}
