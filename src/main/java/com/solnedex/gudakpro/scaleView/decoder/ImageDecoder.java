/*
 * Contract for turning an image Uri, with a Context, into one Bitmap; implementations may throw
 * any exception.
 */
package com.solnedex.gudakpro.scaleView.decoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Interface for image decoding classes.
 */
public interface ImageDecoder {

    Bitmap decode(Context context, Uri uri) throws Exception;
}
