/*
 * Wraps a PopupWindow that shows a subclass-supplied content view at the right edge of its anchor
 * and closes itself after a timeout. showFloatingTab calls preShow, which checks for content,
 * starts the timer thread through onShow and configures the window. The timer thread spins until
 * its interval has passed since its last reset, then sends itself to a handler on the constructing
 * thread. The handler dismisses the window only if that thread is still the current one. dismiss
 * and resetFloatingTabTimer share the lock on this object around mShowThread.
 */
package com.velveria.tdlink.glucorx_hct.popupwindow;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.velveria.tdlink.glucorx_hct.R;
import com.velveria.tdlink.glucorx_hct.util.GuiUtils;

import java.lang.ref.WeakReference;

/**
 * A class that provides much more settings of {@link PopupWindow}.
 */
public class BetterPopupWindow {
    /**
     * The only message type the handler acts on.
     */
    private static final int MESSAGE_DISMISS_FLOATING_TAB = 0;
    /**
     * 背景圖
     */
    private Drawable mBackground = null;
    /**
     * 頂端元件
     */
    protected final View mAnchor;
    /**
     * 顯示元件
     */
    private final PopupWindow mWindow;
    /**
     * 介面
     */
    private View mRoot;
    /**
     * 上下文
     */
    private Context mContext;
    /**
     * The timer of the current showing, or null when none is running.
     */
    private ShowPopupWindowThread mShowThread;
    /**
     * Holds this window through a weak reference so that pending messages do not keep it alive.
     */
    private ShowPopupWindowHandler mShowPopupWindowHandler;

    /**
     * Dropping the thread reference makes that thread's later message do nothing; the thread
     * itself runs on until its loop ends.
     */
    public synchronized void dismiss() {
        mWindow.dismiss();
        if (mShowThread != null) {
            mShowThread = null;
        }
    }

    public boolean isShowing() {
        return mWindow.isShowing();
    }

    /**
     * Restarts the countdown of the running timer; has no effect when no timer exists.
     */
    public synchronized void resetFloatingTabTimer() {
        if (mShowThread != null) {
            mShowThread.resetTimer();
        }
    }

    /**
     * Callback when the popup window is created.
     */
    protected void onCreate() {
    }

    /**
     * Callback when the popup window is shown.
     */
    protected void onShow() {
        // A new timer starts only when none exists, so showing again without a dismiss keeps the
        // old countdown.
        if (mShowThread == null) {
            mShowThread = new ShowPopupWindowThread(3 * 1000);
            mShowThread.start();
        }
    }

    /**
     * Create a BetterPopupWindow
     *
     * @param anchor the view the popup window is attached to
     */
    public BetterPopupWindow(View anchor) {
        mAnchor = anchor;
        mContext = anchor.getContext();
        mWindow = new PopupWindow(anchor.getContext());
        mWindow.setTouchInterceptor(null);
        mShowPopupWindowHandler = new ShowPopupWindowHandler(this);
        // Called last, after mAnchor, mContext and mWindow are set; subclass fields assigned after
        // super() are still unset at this point.
        onCreate();
    }

    /**
     * Set the background Drawable.
     *
     * @param background Background Drawable
     */
    public void setBackgroundDrawable(Drawable background) {
        mBackground = background;
    }

    /**
     * Set content view.
     *
     * @param layoutResID Resource id
     */
    public void setContentView(int layoutResID) {
        LayoutInflater inflator =
                (LayoutInflater) mAnchor.getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        setContentView(inflator.inflate(layoutResID, null));
    }

    /**
     * Set content view.
     *
     * @param root Root view
     */
    public void setContentView(View root) {
        mRoot = root;
        mWindow.setContentView(root);
    }

    /**
     * Set listener on window dismissed.
     *
     * @param listener
     */
    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        mWindow.setOnDismissListener(listener);
    }

    /**
     * Show the popup window with animation style arise from the right edge
     */
    public void showFloatingTab() {
        preShow();
        mWindow.setAnimationStyle(R.style.animations_floating_tab);
        mRoot.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // 25 dp is converted to pixels and rounded. With RIGHT gravity, the x offset counts from
        // the right edge, and CENTER_VERTICAL centres the popup vertically.
        int marginRight = Math.round(GuiUtils.convertTypeValueToPixel(mContext, 25, TypedValue.COMPLEX_UNIT_DIP));
        mWindow.showAtLocation(mAnchor, Gravity.RIGHT | Gravity.CENTER_VERTICAL, marginRight, 0);
    }

    private void preShow() {
        if (mRoot == null) {
            // Subclasses must call setContentView in onCreate, before the first show.
            throw new IllegalStateException("setContentView was not called with a view to display.");
        }
        // Starts the auto-dismiss timer before the window is configured.
        onShow();

        if (mBackground == null) {
            // With no background set, an empty BitmapDrawable is used.
            mWindow.setBackgroundDrawable(new BitmapDrawable(mAnchor.getContext().getResources()));
        } else {
            mWindow.setBackgroundDrawable(mBackground);
        }

        mWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        mWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        mWindow.setTouchable(true);
        // The popup receives touches but does not take focus, and touches outside it do not close
        // it.
        mWindow.setFocusable(false);
        mWindow.setOutsideTouchable(false);

        mWindow.setContentView(mRoot);
    }

    private static class ShowPopupWindowHandler extends Handler {
        private final WeakReference<BetterPopupWindow> mBetterPopupWindow;

        public ShowPopupWindowHandler(BetterPopupWindow betterPopupWindow) {
            mBetterPopupWindow = new WeakReference<BetterPopupWindow>(betterPopupWindow);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the window has already been collected, the message is dropped.
            BetterPopupWindow betterPopupWindow = mBetterPopupWindow.get();
            if (betterPopupWindow != null) {
                switch (msg.what) {
                    case MESSAGE_DISMISS_FLOATING_TAB:
                        // Only the current showing's timer closes the tab; one dropped by dismiss
                        // does not close a tab shown again since.
                        if (msg.obj == betterPopupWindow.mShowThread)
                            betterPopupWindow.dismiss();
                        break;
                    default:
                        super.handleMessage(msg);
                        break;
                }
            }
        }

    }

    private class ShowPopupWindowThread extends Thread {
        /**
         * The countdown length in milliseconds. The two volatile fields are written both by this
         * thread and by resetTimer on other threads.
         */
        private long mShowTimeMillis = 0;
        private volatile long mStartShowTimeMillis = 0;
        private volatile long mShowPopupWindowTimeMillis = 0;

        public ShowPopupWindowThread(long showTimeMillis) {
            // A non-positive interval falls back to 3000 ms.
            if (showTimeMillis > 0) {
                mShowTimeMillis = showTimeMillis;
            } else {
                mShowTimeMillis = 3 * 1000;
            }
        }

        /**
         * Setting both fields to the same time makes the elapsed time 0, so the loop starts
         * counting again.
         */
        public void resetTimer() {
            mStartShowTimeMillis = System.currentTimeMillis();
            mShowPopupWindowTimeMillis = mStartShowTimeMillis;
        }

        @Override
        public void run() {
            resetTimer();

            // Busy-waits on the clock. With an interval of 3000, a reset 2000 ms in moves the
            // dismiss to about 5000 ms after the start.
            while ((mShowPopupWindowTimeMillis - mStartShowTimeMillis) < mShowTimeMillis) {
                mShowPopupWindowTimeMillis = System.currentTimeMillis();
            }

            // Passes the thread itself as obj so the handler can ignore timers that dismiss has
            // dropped.
            mShowPopupWindowHandler.sendMessage(mShowPopupWindowHandler.obtainMessage(MESSAGE_DISMISS_FLOATING_TAB, this));
        }

    }

}
