/*
 * Draws a progress ring as a stroked arc that starts at the top and sweeps clockwise by progress *
 * 360 degrees.
 */
package com.evrovel.sdk;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public final class ProgressDrawable extends Drawable {
    public final float diameter;
    /**
     * Fraction of the ring to draw, e.g. 0.5 sweeps 180 degrees and 1 a full circle.
     */
    public float progress;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final float strokeWidth;

    @Override
    public final int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Alpha and colour filters are ignored, so the paint keeps the colour and alpha set in the
     * constructor.
     */
    @Override
    public final void setAlpha(int alpha) {
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
    }

    public ProgressDrawable(float strokeWidth, float diameter) {
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setColor(-11754739);
        this.strokeWidth = strokeWidth;
        this.diameter = diameter;
        this.paint.setStrokeWidth(strokeWidth);
    }

    @Override
    public final void draw(Canvas canvas) {
        // Insetting by half the stroke keeps the stroke inside the bounds: stroke 8 and diameter
        // 100 give an arc rectangle from 4 to 96.
        float inset = this.strokeWidth / 2.0f;
        // -90 degrees is the top of the circle, and positive sweeps run clockwise.
        canvas.drawArc(new RectF(inset, inset, this.diameter - inset, this.diameter - inset), -90.0f, this.progress * 360.0f, false, this.paint);
    }
}
