package com.solnedex.gudakpro.scaleView;

import android.net.Uri;

/**
 * Where SubsamplingScaleImageView reads its image: a file or content Uri, or a drawable resource.
 */
public final class ImageSource {

    private final Uri uri;
    private final int resource;

    /**
     * Exactly one source is set. A null uri means the resource id is used.
     */
    private ImageSource(Uri uri, int resource) {
        this.uri = uri;
        this.resource = resource;
    }

    public static ImageSource uri(Uri uri) {
        return new ImageSource(uri, 0);
    }

    public static ImageSource resource(int resource) {
        return new ImageSource(null, resource);
    }

    /**
     * Package-private, so only the view in this package reads the source.
     */
    Uri getUri() {
        return uri;
    }

    int getResource() {
        return resource;
    }
}
