/*
 * Turns raw touch events into the pinch, drag and fling calls of OnGestureListener. Every event
 * first goes to a ScaleGestureDetector, whose factor reaches onScale; the same events are then
 * tracked by one active pointer for dragging. A drag starts once the finger has moved the touch
 * slop from where it was last recorded, and is not reported while a scale is in progress. A
 * VelocityTracker lives from ACTION_DOWN to ACTION_UP or ACTION_CANCEL and decides on release
 * whether the drag becomes a fling.
 */
package com.zenvevan.photoView;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * The GestureDetector of PhotoViewAttacher: a two-finger pinch gives onScale, one finger moved past
 * the touch slop gives onDrag, and a drag released fast enough gives onFling.
 */
public class ScaleDragDetector implements GestureDetector, ScaleGestureDetector.OnScaleGestureListener
{
    private static final int INVALID_POINTER_ID = -1;

    private final ScaleGestureDetector mScaleDetector;
    /**
     * Both values come from ViewConfiguration scaled for the screen density, in pixels and pixels
     * per second.
     */
    private final float mTouchSlop;
    private final float mMinimumVelocity;
    private OnGestureListener mListener;
    private VelocityTracker mVelocityTracker;
    private boolean mIsDragging;
    private float mLastTouchX, mLastTouchY;
    private int mActivePointerId = INVALID_POINTER_ID;

    public ScaleDragDetector(Context context)
    {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mScaleDetector = new ScaleGestureDetector(context, this);
    }

    @Override
    public void setOnGestureListener(OnGestureListener listener)
    {
        mListener = listener;
    }

    @Override
    public boolean isScaling()
    {
        return mScaleDetector.isInProgress();
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector)
    {
        float scaleFactor = detector.getScaleFactor();
        // Returning false makes ScaleGestureDetector keep measuring from the earlier span, so a
        // bad factor is skipped rather than applied.
        if (Float.isNaN(scaleFactor) || Float.isInfinite(scaleFactor))
            return false;
        mListener.onScale(scaleFactor, detector.getFocusX(), detector.getFocusY());
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector)
    {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector)
    {
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        mScaleDetector.onTouchEvent(ev);
        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                mActivePointerId = ev.getPointerId(0);
                mVelocityTracker = VelocityTracker.obtain();
                mVelocityTracker.addMovement(ev);
                mLastTouchX = ev.getX();
                mLastTouchY = ev.getY();
                mIsDragging = false;
                break;

            case MotionEvent.ACTION_MOVE:
            {
                int index = activeIndex(ev);
                float x = ev.getX(index), y = ev.getY(index);
                // Until the slop is reached the last point stays at the down point, so movement
                // adds up: with slop 16, moves of 10 and 10 start a drag whose first onDrag gets
                // 20.
                float dx = x - mLastTouchX, dy = y - mLastTouchY;
                if (!mIsDragging)
                    mIsDragging = Math.sqrt(dx * dx + dy * dy) >= mTouchSlop;
                if (mIsDragging)
                {
                    // Two fingers scale and do not drag; the last point still follows them.
                    if (!isScaling())
                        mListener.onDrag(dx, dy);
                    mLastTouchX = x;
                    mLastTouchY = y;
                    // The tracker sees only the down, the moves once dragging, and the up, so
                    // movement inside the slop does not count toward the fling.
                    if (mVelocityTracker != null)
                        mVelocityTracker.addMovement(ev);
                }
                break;
            }

            case MotionEvent.ACTION_POINTER_UP:
            {
                // When the followed finger lifts, the other one is followed from where it is.
                int index = ev.getActionIndex();
                if (ev.getPointerId(index) == mActivePointerId)
                {
                    // Only the first two pointers are considered; the replacement's position
                    // becomes the new last point so the next move gives no jump.
                    int newIndex = index == 0 ? 1 : 0;
                    mActivePointerId = ev.getPointerId(newIndex);
                    mLastTouchX = ev.getX(newIndex);
                    mLastTouchY = ev.getY(newIndex);
                }
                break;
            }

            case MotionEvent.ACTION_UP:
                if (mIsDragging && mVelocityTracker != null)
                {
                    int index = activeIndex(ev);
                    mLastTouchX = ev.getX(index);
                    mLastTouchY = ev.getY(index);
                    mVelocityTracker.addMovement(ev);
                    // Velocities are in pixels per second; a fling needs either axis at or above
                    // the platform minimum.
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float vX = mVelocityTracker.getXVelocity(), vY = mVelocityTracker.getYVelocity();
                    if (Math.max(Math.abs(vX), Math.abs(vY)) >= mMinimumVelocity)
                        mListener.onFling(mLastTouchX, mLastTouchY, vX, vY);
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                // Both ends of a gesture clear the pointer and recycle the tracker, which is null
                // until the next ACTION_DOWN.
                mActivePointerId = INVALID_POINTER_ID;
                if (mVelocityTracker != null)
                {
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }
                break;
        }
        return true;
    }

    private int activeIndex(MotionEvent ev)
    {
        int index = ev.findPointerIndex(mActivePointerId);
        // A pointer id that is not in the event (such as the invalid id) falls back to the first
        // pointer.
        return index < 0 ? 0 : index;
    }
}
