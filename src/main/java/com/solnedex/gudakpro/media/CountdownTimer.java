/*
 * Shows a seconds countdown in a TextView: start queues one tick now and one per second after,
 * each tick shows the remaining count with a one-second fade, and the tick after the count reaches
 * zero hides the label and notifies the optional listener. All ticks run on the Handler's thread,
 * and cancel or a new start drops any that are still queued.
 */
package com.solnedex.gudakpro.media;

import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

public class CountdownTimer {
    /**
     * Created with no Looper argument, so it posts to the looper of the thread that constructs the
     * timer.
     */
    private Handler handler = new Handler();
    private TextView label;
    private int seconds;
    private OnFinishedListener listener;
    private int remaining;
    private Animation fadeAnimation;

    public CountdownTimer(TextView label, int seconds) {
        this.label = label;
        this.seconds = seconds;
        this.fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
        this.fadeAnimation.setDuration(1000);
    }

    public void start() {
        handler.removeCallbacks(tick);
        label.setText(seconds + "");
        label.setVisibility(View.VISIBLE);
        remaining = seconds;
        handler.post(tick);
        // With seconds = 3, ticks fire at 0, 1, 2 and 3 s, showing 3, 2 and 1 and then finishing
        // at 3 s.
        for (int i=1; i<=seconds; i++) {
            handler.postDelayed(tick, i*1000);
        }
    }

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (remaining > 0) {
                label.setText(remaining + "");
                label.startAnimation(fadeAnimation);
                remaining --;
            } else {
                label.setVisibility(View.GONE);
                if (listener != null) listener.onFinished(CountdownTimer.this);
            }
        }
    };

    public void cancel() {
        handler.removeCallbacks(tick);
        label.setText("");
        label.setVisibility(View.GONE);
    }

    public void setSeconds(int seconds) {
        this.seconds = seconds;
    }

    public interface OnFinishedListener {
        void onFinished(CountdownTimer timer);
    }

    public void setListener(OnFinishedListener listener) {
        this.listener = listener;
    }
}
