package com.zenvevan.photoView;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose picture can be pinched, dragged and flung; PhotoViewAttacher does the work.
 */
public class PhotoView extends ImageView
{
    private final PhotoViewAttacher mAttacher;

    public PhotoView(Context context)
    {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attr)
    {
        super(context, attr);
        mAttacher = new PhotoViewAttacher(this);
    }

    public void setOnPhotoTapListener(PhotoViewAttacher.OnPhotoTapListener listener)
    {
        mAttacher.setOnPhotoTapListener(listener);
    }

    // A new picture or a new size is fitted again; the attacher is null while ImageView constructs.
    @Override
    public void setImageDrawable(Drawable drawable)
    {
        super.setImageDrawable(drawable);
        if (mAttacher != null)
            mAttacher.update();
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b)
    {
        boolean changed = super.setFrame(l, t, r, b);
        if (changed && mAttacher != null)
            mAttacher.update();
        return changed;
    }
}
