/*
 * Callbacks a gesture detector invokes for drags, flings with velocity, and scaling around a
 * focus.
 */
package com.zenvevan.photoView;

public interface OnGestureListener
{
    void onDrag(float dx, float dy);

    void onFling(float startX, float startY, float velocityX, float velocityY);

    void onScale(float scaleFactor, float focusX, float focusY);
}
