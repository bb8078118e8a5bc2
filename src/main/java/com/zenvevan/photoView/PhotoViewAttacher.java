/*
 * Zooms, drags and flings the picture by keeping two matrices: mBaseMatrix fits the drawable into
 * the view, and mSuppMatrix holds the user's zoom and offset on top of it. Every change goes
 * through checkAndDisplayMatrix, which pulls the picture back inside the view, records which sides
 * touch the view's sides in mScrollEdge, and sets base-then-supp as the ImageView's matrix.
 * onTouch feeds each event to the scale/drag detector, which calls back onScale, onDrag and
 * onFling, and to a platform GestureDetector for taps. A fling runs as a FlingRunnable that
 * reposts itself each animation frame until the scroller stops or the next touch cancels it.
 */
package com.zenvevan.photoView;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.OverScroller;

/**
 * Zooms and pans the picture of an ImageView through its image matrix: the base matrix fits the
 * picture into the view, the user's pinch, drag and fling go into mSuppMatrix on top of it.
 */
public class PhotoViewAttacher implements View.OnTouchListener, OnGestureListener
{
    /**
     * A tap on the picture; x and y are fractions (0..1) of the shown picture's width and height.
     */
    public interface OnPhotoTapListener
    {
        void onPhotoTap(View view, float x, float y);
    }

    /**
     * Zoom limits apply to mSuppMatrix alone, so 1 is the fitted size and 3 is three times that.
     */
    private static final float MIN_SCALE = 1.0f;
    private static final float MAX_SCALE = 3.0f;
    // Which sides of the picture touch the view's sides, so the pager can take a swipe there.
    private static final int EDGE_NONE = -1, EDGE_LEFT = 0, EDGE_RIGHT = 1, EDGE_BOTH = 2;

    private final ImageView mImageView;
    private final GestureDetector mScaleDragDetector;
    private final android.view.GestureDetector mTapDetector;
    /**
     * The supp matrix is post-concatenated after the base, so its translations are in view pixels
     * and a drag's dx moves the picture by exactly dx.
     */
    private final Matrix mBaseMatrix = new Matrix();
    private final Matrix mSuppMatrix = new Matrix();
    private final Matrix mDrawMatrix = new Matrix();
    /**
     * Reused by every getDisplayRect call, so a rect a caller holds changes on the next call.
     */
    private final RectF mDisplayRect = new RectF();
    private final float[] mValues = new float[9];
    /**
     * Starts at EDGE_BOTH, so before any check the parent may take a horizontal swipe.
     */
    private int mScrollEdge = EDGE_BOTH;
    private OnPhotoTapListener mPhotoTapListener;
    private FlingRunnable mFlingRunnable;

    public PhotoViewAttacher(ImageView imageView)
    {
        mImageView = imageView;
        mImageView.setScaleType(ImageView.ScaleType.MATRIX);
        mImageView.setOnTouchListener(this);
        mScaleDragDetector = new ScaleDragDetector(imageView.getContext());
        mScaleDragDetector.setOnGestureListener(this);
        mTapDetector = new android.view.GestureDetector(imageView.getContext(),
                new android.view.GestureDetector.SimpleOnGestureListener()
                {
                    @Override
                    public boolean onSingleTapUp(MotionEvent e)
                    {
                        // Example: picture shown at left 100 with width 800, tap at x 500 gives x
                        // = 400 / 800 = 0.5.
                        RectF rect = getDisplayRect();
                        if (mPhotoTapListener != null && rect != null && rect.contains(e.getX(), e.getY()))
                        {
                            mPhotoTapListener.onPhotoTap(mImageView, (e.getX() - rect.left) / rect.width(),
                                    (e.getY() - rect.top) / rect.height());
                            return true;
                        }
                        return false;
                    }
                });
        // A view that already has a size and drawable is fitted at once; otherwise PhotoView calls
        // update again on setFrame or setImageDrawable.
        update();
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener)
    {
        mPhotoTapListener = listener;
    }

    /**
     * Fits a new picture, or the picture into a new view size, and drops the user's zoom.
     */
    public void update()
    {
        Drawable d = mImageView.getDrawable();
        int width = mImageView.getWidth(), height = mImageView.getHeight();
        // The zoom is dropped even when there is nothing to fit yet.
        mSuppMatrix.reset();
        if (d == null || width <= 0 || height <= 0)
            return;
        // CENTER keeps the aspect ratio: a 400 x 300 picture in a 1000 x 1000 view scales by 2.5
        // to 1000 x 750, moved down 125 pixels.
        mBaseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, width, height), Matrix.ScaleToFit.CENTER);
        checkAndDisplayMatrix();
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev)
    {
        if (mImageView.getDrawable() == null)
            return false;
        ViewParent parent = v.getParent();
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
        {
            // The view keeps the gesture until a drag reaches a side of the picture.
            if (parent != null)
                parent.requestDisallowInterceptTouchEvent(true);
            // A new touch stops a running fling, so the picture stays where the finger catches it.
            if (mFlingRunnable != null)
            {
                mFlingRunnable.cancel();
                mFlingRunnable = null;
            }
        }
        mScaleDragDetector.onTouchEvent(ev);
        mTapDetector.onTouchEvent(ev);
        // Consuming every event keeps the rest of the gesture coming to this view, so both
        // detectors see the same full stream.
        return true;
    }

    @Override
    public void onScale(float scaleFactor, float focusX, float focusY)
    {
        // The supp matrix only scales uniformly and translates, so its X scale is the current
        // zoom.
        float scale = getScale();
        // Example: zoom 2.5 times factor 1.5 is 3.75, clamped to 3, so the matrix scales by 3 /
        // 2.5 = 1.2 about the focus.
        float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * scaleFactor));
        mSuppMatrix.postScale(target / scale, target / scale, focusX, focusY);
        checkAndDisplayMatrix();
    }

    @Override
    public void onDrag(float dx, float dy)
    {
        mSuppMatrix.postTranslate(dx, dy);
        checkAndDisplayMatrix();
        ViewParent parent = mImageView.getParent();
        // The pager gets the swipe when the whole picture fits, or when the drag pulls away from
        // the side that already touches the view's edge, e.g. right (dx >= 1) with the left side
        // at 0.
        if (parent != null && (mScrollEdge == EDGE_BOTH || (mScrollEdge == EDGE_LEFT && dx >= 1f)
                || (mScrollEdge == EDGE_RIGHT && dx <= -1f)))
            parent.requestDisallowInterceptTouchEvent(false);
    }

    @Override
    public void onFling(float startX, float startY, float velocityX, float velocityY)
    {
        // Each fling gets a new runnable; post runs its first step on the next pass of the main
        // looper.
        mFlingRunnable = new FlingRunnable();
        mFlingRunnable.fling((int) velocityX, (int) velocityY);
        mImageView.post(mFlingRunnable);
    }

    private float getScale()
    {
        mSuppMatrix.getValues(mValues);
        return mValues[Matrix.MSCALE_X];
    }

    private RectF getDisplayRect()
    {
        Drawable d = mImageView.getDrawable();
        if (d == null)
            return null;
        // Rebuilt on every call so mDrawMatrix always matches the current supp matrix.
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mSuppMatrix);
        mDisplayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        mDrawMatrix.mapRect(mDisplayRect);
        return mDisplayRect;
    }

    /**
     * Keeps the picture centred where it is smaller than the view and its sides outside the view
     * where it is larger, then shows it.
     */
    private void checkAndDisplayMatrix()
    {
        RectF rect = getDisplayRect();
        if (rect == null)
            return;
        int width = mImageView.getWidth(), height = mImageView.getHeight();
        float dx = 0, dy = 0;
        // Example: view 1000 wide, picture 800 wide at left 50 gives dx = 200 / 2 - 50 = 50; a
        // 1500-wide picture at left 20 gives dx = -20 and EDGE_LEFT.
        if (rect.height() <= height)
            dy = (height - rect.height()) / 2 - rect.top;
        else if (rect.top > 0)
            dy = -rect.top;
        else if (rect.bottom < height)
            dy = height - rect.bottom;
        if (rect.width() <= width)
        {
            dx = (width - rect.width()) / 2 - rect.left;
            mScrollEdge = EDGE_BOTH;
        }
        else if (rect.left >= 0)
        {
            dx = -rect.left;
            mScrollEdge = EDGE_LEFT;
        }
        else if (rect.right <= width)
        {
            dx = width - rect.right;
            mScrollEdge = EDGE_RIGHT;
        }
        else
            mScrollEdge = EDGE_NONE;
        mSuppMatrix.postTranslate(dx, dy);
        // Recomputes mDrawMatrix after the correcting translate; without it the view would show
        // the uncorrected matrix.
        getDisplayRect();
        mImageView.setImageMatrix(mDrawMatrix);
    }

    /**
     * Slides the picture on after a fling, one animation frame at a time, within its bounds.
     */
    private class FlingRunnable implements Runnable
    {
        private final OverScroller mScroller = new OverScroller(mImageView.getContext());
        private int mCurrentX, mCurrentY;

        void fling(int velocityX, int velocityY)
        {
            RectF rect = getDisplayRect();
            if (rect == null)
                return;
            int width = mImageView.getWidth(), height = mImageView.getHeight();
            mCurrentX = Math.round(rect.left);
            mCurrentY = Math.round(rect.top);
            // The left and top sides may move between view size less picture size and 0.
            int minX = Math.min(mCurrentX, Math.round(width - rect.width())), maxX = Math.max(mCurrentX, 0);
            int minY = Math.min(mCurrentY, Math.round(height - rect.height())), maxY = Math.max(mCurrentY, 0);
            // A picture no larger than the view cannot move on that axis.
            if (rect.width() <= width)
                minX = maxX = mCurrentX;
            if (rect.height() <= height)
                minY = maxY = mCurrentY;
            mScroller.fling(mCurrentX, mCurrentY, velocityX, velocityY, minX, maxX, minY, maxY);
        }

        void cancel()
        {
            mScroller.forceFinished(true);
        }

        @Override
        public void run()
        {
            if (mScroller.isFinished() || !mScroller.computeScrollOffset())
                return;
            int x = mScroller.getCurrX(), y = mScroller.getCurrY();
            // The scroller tracks the left/top position; only the step since the last frame is
            // added to the matrix, and checkAndDisplayMatrix clamps it again.
            mSuppMatrix.postTranslate(x - mCurrentX, y - mCurrentY);
            checkAndDisplayMatrix();
            mCurrentX = x;
            mCurrentY = y;
            mImageView.postOnAnimation(this);
        }
    }
}
