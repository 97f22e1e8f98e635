/*
 * Clips the view's drawing to a circle centred in the view, with a radius of half its shorter
 * side, and then runs the normal image drawing; setShouldCrop turns the clip off or on and
 * redraws.
 */
package com.lorvadex.spaces.sharing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Contact picture: cropped to a circle, or shown whole (icons) when crop is turned off.
 */
public class RoundedImageView extends ImageView {
    private final Path clip = new Path();
    private boolean shouldCrop = true;

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShouldCrop(boolean shouldCrop) {
        this.shouldCrop = shouldCrop;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (shouldCrop) {
            clip.reset();
            // A 100x60 view gives a centre of (50, 30) and a radius of 30.
            clip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f,
                    Path.Direction.CW);
            canvas.clipPath(clip);
        }
        super.onDraw(canvas);
    }
}
