package com.solnedex.gudakpro.media;

import android.graphics.Bitmap;

/**
 * Receives a picked image together with its EXIF data.
 */
public interface PhotoCallback {
    void onPhotoLoaded(Bitmap photo, android.support.c.a exif);
}
