/*
 * Contract for region decoding: init prepares a decoder from a Uri and returns a Point, after
 * which decodeRegion returns a Bitmap for a source Rect at a given sample size.
 */
package com.solnedex.gudakpro.scaleView.decoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;

/**
 * Interface for region decoding classes.
 */
public interface ImageRegionDecoder {

    Point init(Context context, Uri uri) throws Exception;

    Bitmap decodeRegion(Rect sRect, int sampleSize);

    boolean isReady();

    void recycle();

}
