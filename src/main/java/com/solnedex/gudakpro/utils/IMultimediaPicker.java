/*
 * Callback that receives a picked image as a Bitmap plus its EXIF metadata.
 */
package com.solnedex.gudakpro.utils;

import android.graphics.Bitmap;
import android.support.media.ExifInterface;

public interface IMultimediaPicker {
    void handleSelectedImage(Bitmap bitmap, ExifInterface photoInterface);
}
