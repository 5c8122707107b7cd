/*
 * A ListView whose rows slide sideways by scrolling the row view itself. On touch down it finds
 * the row under the finger, and it decides the direction once movement passes the touch slop. For
 * a horizontal drag it takes over the gesture and scrolls that row between 0 and the button width.
 * On release the row snaps fully open or fully closed, and an opened row is remembered in
 * mPreItemView.
 */
package com.example.ttouch.pumi.newView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.example.ttouch.pumi.utils.Tools;

/**
 * 可以左滑显示删除按钮的ListView：每行向左滑出右侧宽getRightViewWidth()的删除按钮，向右滑回
 */
public class SwipeListView extends ListView {

    /**
     * 右侧删除按钮的宽度（dp）
     */
    private static final int RIGHT_VIEW_WIDTH_DP = 80;

    private int mRightViewWidth;
    private int mTouchSlop;
    private float mFirstX;
    private float mFirstY;
    /**
     * The touched row's scrollX at touch down, so that dragging an already open row continues from
     * where it sits.
     */
    private int mStartScrollX;
    /**
     * 滑动方向：null为未确定
     */
    private Boolean mIsHorizontal;
    private View mCurrentItemView;

    /**
     * 上一次滑开的行
     */
    public View mPreItemView;

    public SwipeListView(Context context) {
        this(context, null);
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRightViewWidth = Tools.DPtoPX(RIGHT_VIEW_WIDTH_DP, context);
        // System touch slop: movement below it on both axes leaves the direction undecided.
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public int getRightViewWidth() {
        return mRightViewWidth;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mFirstX = ev.getX();
                mFirstY = ev.getY();
                mIsHorizontal = null;
                int position = pointToPosition((int) mFirstX, (int) mFirstY);
                // Converts the adapter position to a child index; for example, with first visible
                // position 10 and touched position 12, this takes child 2.
                mCurrentItemView = position == INVALID_POSITION ? null
                        : getChildAt(position - getFirstVisiblePosition());
                mStartScrollX = mCurrentItemView == null ? 0 : mCurrentItemView.getScrollX();
                // 按下其他行时收起已滑开的行
                if (mPreItemView != null && mPreItemView != mCurrentItemView) {
                    hiddenRight(mPreItemView);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Once the drag is horizontal, intercepting sends the rest of the gesture to
                // onTouchEvent instead of to the row's children.
                if (isHorizontalDrag(ev)) {
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Read before isHorizontalDrag, so the cancel below reaches ListView only on the
                // move that first decides the direction.
                boolean decided = mIsHorizontal != null;
                if (isHorizontalDrag(ev)) {
                    if (!decided) {
                        // 横向滑动时取消列表的按下状态，不再触发点击
                        cancelSuper(ev);
                    }
                    // Moving the finger left raises scrollX. Example with an 80dp width at density
                    // 2 (160px) and a closed row: a 100px move left gives 100, and a 30px move
                    // right gives -30, which is clamped to 0.
                    int scrollX = mStartScrollX + (int) (mFirstX - ev.getX());
                    scrollX = Math.max(0, Math.min(mRightViewWidth, scrollX));
                    // isHorizontalDrag returned true, so mCurrentItemView is not null here.
                    mCurrentItemView.scrollTo(scrollX, 0);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (Boolean.TRUE.equals(mIsHorizontal) && mCurrentItemView != null) {
                    // The row snaps at half the width: with a 160px width, scrollX 100 opens fully
                    // and scrollX 60 closes.
                    if (mCurrentItemView.getScrollX() > mRightViewWidth / 2) {
                        showRight(mCurrentItemView);
                    } else {
                        hiddenRight(mCurrentItemView);
                    }
                    mIsHorizontal = null;
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * 确定滑动方向，返回是否为横向拖动一行
     */
    private boolean isHorizontalDrag(MotionEvent ev) {
        if (mCurrentItemView == null) {
            return false;
        }
        if (mIsHorizontal == null) {
            float dx = Math.abs(ev.getX() - mFirstX);
            float dy = Math.abs(ev.getY() - mFirstY);
            if (dx > mTouchSlop || dy > mTouchSlop) {
                // The direction is decided once per gesture; equal deltas count as vertical.
                mIsHorizontal = dx > dy;
            }
        }
        return Boolean.TRUE.equals(mIsHorizontal);
    }

    private void cancelSuper(MotionEvent ev) {
        // A copy is cancelled and then recycled, so the original event stays unchanged.
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    private void showRight(View view) {
        view.scrollTo(mRightViewWidth, 0);
        mPreItemView = view;
    }

    /**
     * 收起该行的删除按钮
     */
    public void hiddenRight(View view) {
        if (view != null) {
            view.scrollTo(0, 0);
        }
    }
}
