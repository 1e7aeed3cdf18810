/*
 * Draws a vertical picker. The adapter's item views are cached by index, fitted to one item
 * height, and painted around the current item, shifted by scrollingOffset, with a tinted band
 * marking the middle. Drags call doScroll directly, while flings start a Scroller whose positions
 * computeScroll feeds to doScroll frame by frame. doScroll moves currentItem whenever the offset
 * passes half an item and stops at both ends. finishScrolling snaps the offset back to zero and,
 * once per started scroll, tells the scrolling listeners; a tap makes the row under the finger
 * current.
 */
package com.velveria.tdlink.glucorx_hct.widget.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.velveria.tdlink.glucorx_hct.constant.TDLinkEnum;
import com.velveria.tdlink.glucorx_hct.widget.wheel.adapter.AbstractWheelTextAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of the adapter's items with the current item in a centre band. Dragging or
 * flinging turns it; it comes to rest on an item and then tells the scrolling listeners. Tapping an
 * item makes it current and tells the clicking listeners.
 */
public class WheelView extends View {
    /**
     * Used when there is no first item or it measures to zero height; it is converted to pixels
     * with the display density, so 40 dp at density 2.0 gives 80 px.
     */
    private static final int DEFAULT_ITEM_HEIGHT_DP = 40;

    private AbstractWheelTextAdapter viewAdapter;
    /**
     * Only setViewAdapter clears this cache, so each item view is built once per adapter and then
     * reused on every frame.
     */
    private final SparseArray<View> itemViews = new SparseArray<View>();
    private int visibleItems = 5;
    private int currentItem;
    /**
     * Cached height of one item in pixels; 0 means not yet measured, and getItemHeight fills it in
     * lazily.
     */
    private int itemHeight;
    /* pixels the items are dragged down from rest; negative when dragged up */
    private int scrollingOffset;
    /**
     * True between startScrolling and finishScrolling, so each listener hears one start and one
     * finish per scroll however many scroll events arrive.
     */
    private boolean isScrollingPerformed;
    /**
     * The Scroller y last passed to doScroll; computeScroll sends only the difference, so this
     * must be reset to 0 whenever a fling starts at 0.
     */
    private int lastScrollY;
    private String centerRectText;
    private TDLinkEnum.Alignment textAlign = TDLinkEnum.Alignment.Center;
    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<OnWheelClickedListener> clickingListeners = new ArrayList<OnWheelClickedListener>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
    private final Scroller scroller;
    private final GestureDetector gestureDetector;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, gestureListener);
    }

    /**
     * @param adapter the items; null leaves the wheel empty
     */
    public void setViewAdapter(AbstractWheelTextAdapter adapter) {
        // Clears everything tied to the old adapter: cached views and item height would be stale,
        // and the scroller is stopped so a running fling does not move the new items.
        viewAdapter = adapter;
        itemViews.clear();
        itemHeight = 0;
        currentItem = 0;
        scrollingOffset = 0;
        scroller.forceFinished(true);
        requestLayout();
        invalidate();
    }

    public AbstractWheelTextAdapter getViewAdapter() {
        return viewAdapter;
    }

    public void setVisibleItems(int count) {
        // onMeasure asks for item height times this count and onDraw draws count/2+1 rows on each
        // side, so a new layout is requested.
        visibleItems = count;
        requestLayout();
    }

    /**
     * An index outside the adapter's items is ignored.
     */
    public void setCurrentItem(int index) {
        if (viewAdapter == null || index < 0 || index >= viewAdapter.getItemsCount())
            return;
        // Jumps without animation and drops any partial offset; it neither stops a running fling
        // nor tells any listener.
        currentItem = index;
        scrollingOffset = 0;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * @param text a label drawn at the left of the centre band
     * @param textSize its size in pixels
     */
    public void setCenterRectText(String text, int textSize) {
        centerRectText = text;
        centerPaint.setTextSize(textSize);
        invalidate();
    }

    public void setTextAlign(TDLinkEnum.Alignment align) {
        textAlign = align;
        invalidate();
    }

    public List<OnWheelClickedListener> getClickingListeners() {
        return clickingListeners;
    }

    public void addClickingListener(OnWheelClickedListener listener) {
        clickingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    private View getItemView(int index) {
        // Returning null outside the adapter lets onDraw ask for rows above the first item and
        // below the last one without checking first.
        if (viewAdapter == null || index < 0 || index >= viewAdapter.getItemsCount())
            return null;
        View view = itemViews.get(index);
        if (view == null) {
            // No convertView is passed, so each cached index gets its own new view.
            view = viewAdapter.getItem(index, null, null);
            itemViews.put(index, view);
        }
        return view;
    }

    private int getItemHeight() {
        if (itemHeight == 0) {
            View view = getItemView(0);
            if (view != null) {
                // Measured with no limit on either side, so the first item gives its natural
                // height; every row is then drawn at that height.
                int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                view.measure(unspecified, unspecified);
                itemHeight = view.getMeasuredHeight();
            }
            // Covers an empty adapter or a zero-height item, so the later divisions by item height
            // in doScroll and onSingleTapUp have a non-zero divisor.
            if (itemHeight <= 0)
                itemHeight = (int) (DEFAULT_ITEM_HEIGHT_DP * getResources().getDisplayMetrics().density);
        }
        return itemHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // Height asks for visibleItems rows, so 5 rows of 80 px ask for 400 px, and the parent may
        // override this through heightMeasureSpec; width takes whatever the parent allows.
        setMeasuredDimension(width, resolveSize(getItemHeight() * visibleItems, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int h = getItemHeight();
        // The band sits in the vertical middle: with a height of 400 and an item height of 80 it
        // spans 160 to 240.
        int bandTop = (getHeight() - h) / 2;
        // Side inset for aligned rows and for the band label: the left padding plus a quarter of
        // an item height.
        int pad = getPaddingLeft() + h / 4;
        centerPaint.setStyle(Paint.Style.FILL);
        // Translucent tint for the band; the same paint is reused for the label below, which sets
        // its own color.
        centerPaint.setColor(0x3300A0E0);
        canvas.drawRect(0, bandTop, getWidth(), bandTop + h, centerPaint);
        if (viewAdapter != null) {
            // One row beyond half the visible count on each side, so rows sliding in during a
            // scroll are already drawn; with 5 visible, rows currentItem-3 to currentItem+3 are
            // drawn.
            int half = visibleItems / 2 + 1;
            for (int i = currentItem - half; i <= currentItem + half; i++) {
                View view = getItemView(i);
                if (view == null)
                    continue;
                // Each row is re-measured every frame to at most the view width and exactly one
                // item height, then laid out at its own origin so that only the canvas translation
                // places it.
                view.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                view.layout(0, 0, view.getMeasuredWidth(), h);
                // Rows are centred by default; Right and Left keep pad from the chosen edge.
                int left = (getWidth() - view.getMeasuredWidth()) / 2;
                if (textAlign == TDLinkEnum.Alignment.Right)
                    left = getWidth() - view.getMeasuredWidth() - pad;
                else if (textAlign == TDLinkEnum.Alignment.Left)
                    left = pad;
                canvas.save();
                // Row i sits (i - currentItem) item heights from the band, plus the drag offset;
                // with an item height of 80 and an offset of -20, the next row is drawn at bandTop
                // + 60.
                canvas.translate(left, bandTop + (i - currentItem) * h + scrollingOffset);
                view.draw(canvas);
                canvas.restore();
            }
        }
        if (centerRectText != null) {
            centerPaint.setColor(Color.DKGRAY);
            // The baseline puts a box of the text size in the middle of the band, raised by half
            // the descent.
            canvas.drawText(centerRectText, pad, bandTop + (h + centerPaint.getTextSize()) / 2 - centerPaint.descent() / 2, centerPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true even when disabled or empty, so the touch stream is consumed here and not
        // passed on to views behind.
        if (!isEnabled() || viewAdapter == null)
            return true;
        // If the detector does not handle the lift, as when a drag ends without a fling, and no
        // fling is running, the wheel snaps to rest here; a fling instead comes to rest in
        // computeScroll.
        if (!gestureDetector.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP && scroller.isFinished())
            finishScrolling();
        return true;
    }

    @Override
    public void computeScroll() {
        // Called by the framework while drawing; as long as the Scroller runs, each call advances
        // it and hands doScroll the change since the previous call.
        if (scroller.computeScrollOffset()) {
            int y = scroller.getCurrY();
            boolean atEnd = doScroll(y - lastScrollY);
            lastScrollY = y;
            // Reaching the first or last item stops the fling at once, rather than letting it run
            // on against the end.
            if (atEnd)
                scroller.forceFinished(true);
            // Until the fling ends, postInvalidate asks for another frame, which brings
            // computeScroll back for the next step.
            if (scroller.isFinished())
                finishScrolling();
            else
                postInvalidate();
        }
    }

    /**
     * Moves the items by delta pixels, passing the current item on as they go.
     * 
     * @return true when the first or last item stopped the move
     */
    private boolean doScroll(int delta) {
        int h = getItemHeight();
        int count = viewAdapter == null ? 0 : viewAdapter.getItemsCount();
        scrollingOffset += delta;
        // The item nearest the band is currentItem minus the offset in whole items, rounded and
        // clamped to the list. For example, with an item height of 80, current item 3 and offset
        // 50, pos is 2 and the offset becomes 50 - 80 = -30, so nothing jumps on screen.
        int pos = Math.max(0, Math.min(count - 1, currentItem - Math.round((float) scrollingOffset / h)));
        scrollingOffset -= (currentItem - pos) * h;
        currentItem = Math.max(0, pos);
        // At either end, an offset pushing past the edge is dropped, which halts drags and flings
        // there; with an empty adapter count is 0, so currentItem 0 counts as both ends.
        boolean atEnd = (currentItem == 0 && scrollingOffset > 0) || (currentItem >= count - 1 && scrollingOffset < 0);
        if (atEnd)
            scrollingOffset = 0;
        invalidate();
        return atEnd;
    }

    private void startScrolling() {
        if (!isScrollingPerformed) {
            isScrollingPerformed = true;
            for (OnWheelScrollListener listener : scrollingListeners)
                listener.onScrollingStarted(this);
        }
    }

    private void finishScrolling() {
        // Drops the leftover offset, which doScroll keeps within half an item of rest; listeners
        // hear of it only if a scroll had started.
        scrollingOffset = 0;
        invalidate();
        if (isScrollingPerformed) {
            isScrollingPerformed = false;
            for (OnWheelScrollListener listener : scrollingListeners)
                listener.onScrollingFinished(this);
        }
    }

    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // A new touch stops any fling, so the wheel holds where the finger caught it.
            scroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            startScrolling();
            // distanceY is the previous position minus the new one, so it is negated: moving the
            // finger down 10 px gives -10 and moves the items down 10 px.
            doScroll((int) -distanceY);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            startScrolling();
            lastScrollY = 0;
            // Only the y velocity is used; the fling starts at 0 with very wide y bounds, so in
            // practice doScroll's end check is what stops it.
            scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -0x7FFFFFF, 0x7FFFFFF);
            postInvalidate();
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Rows are counted from the view's centre: with a height of 400, an item height of 80
            // and offset 0, a tap at y 300 gives round(100/80) = 1, the item after the current
            // one.
            int index = currentItem + Math.round((e.getY() - getHeight() / 2f - scrollingOffset) / getItemHeight());
            if (viewAdapter != null && index >= 0 && index < viewAdapter.getItemsCount()) {
                setCurrentItem(index);
                // Listeners are called on a copy, so a listener may add or remove listeners
                // through getClickingListeners during its callback.
                for (OnWheelClickedListener listener : new ArrayList<OnWheelClickedListener>(clickingListeners))
                    listener.onItemClicked(WheelView.this, index);
            }
            return true;
        }
    };
}
