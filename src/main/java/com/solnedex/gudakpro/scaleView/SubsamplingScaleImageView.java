/*
 * Decodes one image from a file, content or resource Uri into a single bitmap and shows it
 * fit-centred. setImage turns a resource id into an android.resource Uri and runs a two-pass
 * decode on the calling thread: bounds first, then pixels sampled down by a power of two. It then
 * posts the swap to the view's thread. The bitmap field holds the one shown bitmap, and both the
 * posted swap and recycle() free the bitmap they replace.
 */
package com.solnedex.gudakpro.scaleView;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.solnedex.gudakpro.scaleView.decoder.ImageDecoder;

import java.io.InputStream;

/**
 * Shows one picture scaled to fit. setImage decodes on the calling thread, sampled down so the
 * longer side stays within MAX_SIDE, and hands the bitmap to the view on its own thread.
 */
public class SubsamplingScaleImageView extends ImageView {

    private static final String TAG = "ScaleImageView";
    /**
     * Longest side allowed after sampling: a 5000×3000 image gets sample 4, because 5000/2 = 2500
     * is still above 2048 and 5000/4 = 1250 is not.
     */
    private static final int MAX_SIDE = 2048;

    /**
     * Bitmap currently on the view, written by the posted swap and by recycle(), and null after
     * recycle().
     */
    private Bitmap bitmap;

    /**
     * Reads file Uris from disk and other Uris (content, android.resource) through the content
     * resolver.
     */
    private final ImageDecoder decoder = new ImageDecoder() {
        @Override
        public Bitmap decode(Context context, Uri uri) throws Exception {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // This pass fills only outWidth and outHeight and allocates no pixels; if it cannot
            // read the image the sizes stay -1, which sampleSize turns into 1.
            bounds.inJustDecodeBounds = true;
            decodeStream(context, uri, bounds);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight);
            // The source is opened a second time because the first pass used up its stream.
            return decodeStream(context, uri, options);
        }
    };

    public SubsamplingScaleImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public SubsamplingScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public void setImage(ImageSource source) {
        Uri uri = source.getUri() != null ? source.getUri() : Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                + "://" + getContext().getPackageName() + "/" + source.getResource());
        Bitmap decoded = null;
        try {
            decoded = decoder.decode(getContext(), uri);
        } catch (Exception e) {
            Log.w(TAG, "Failed to decode image", e);
        }
        final Bitmap shown = decoded;
        // post runs the swap on the view's thread, so setImage may be called from a worker thread.
        post(new Runnable() {
            @Override
            public void run() {
                Bitmap previous = bitmap;
                bitmap = shown;
                setImageBitmap(shown);
                // The old bitmap is recycled only after the new one is set, and never when the
                // same object is set again.
                if (previous != null && previous != shown) {
                    previous.recycle();
                }
            }
        });
    }

    /**
     * Drops the shown image and frees its pixels.
     */
    public void recycle() {
        // The drawable is cleared before its pixels are freed, so the view never draws a recycled
        // bitmap.
        setImageDrawable(null);
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    private static int sampleSize(int width, int height) {
        int sample = 1;
        // Integer division: a 3000 side needs sample 2, while 2048 keeps sample 1.
        while (Math.max(width, height) / sample > MAX_SIDE) {
            sample *= 2;
        }
        return sample;
    }

    private static Bitmap decodeStream(Context context, Uri uri, BitmapFactory.Options options) throws Exception {
        // file Uris are read by path; any other scheme goes through the content resolver, whose
        // stream may be null and is closed in finally.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return BitmapFactory.decodeFile(uri.getPath(), options);
        }
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }
}
