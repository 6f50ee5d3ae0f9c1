/*
 * Receives a decoded photo bitmap together with its EXIF metadata.
 */
package com.solnedex.gudakpro.media;

import android.graphics.Bitmap;
import android.support.media.ExifInterface;

public interface PhotoCallback {
    void onPhotoLoaded(Bitmap photo, ExifInterface exif);
}
