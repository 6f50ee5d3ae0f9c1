// Stand-in for com.google.android.gms.ads.AdView (Google Mobile Ads SDK banner): a plain view that
// can sit in a layout. loadAd takes the request and shows no ad; the request is written to the log.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {
    private static final String TAG = "AdView";

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Like the real banner while it holds no ad: it takes no room unless the layout gives it a size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
    }

    /**
     * The real AdView throws here when no ad size is set.
     */
    public void loadAd(AdRequest request) {
        Log.i(TAG, "Banner ad requested (" + request + "); the stand-in shows no ad");
    }
}
