/*
 * Contract for a detector that takes touch events and reports whether scaling.
 */
package com.zenvevan.photoView;

import android.view.MotionEvent;

public interface GestureDetector
{
    void setOnGestureListener(OnGestureListener listener);
    boolean onTouchEvent(MotionEvent ev);

    boolean isScaling();
}
