package com.evrovel.sdk;

import android.view.SurfaceHolder;

/**
 * Supplies a pixel format for a surface holder.
 */
public interface SurfaceFormatter {
    int getSurfaceFormat(SurfaceHolder surfaceHolder);
}
