/*
 * Animates a wheel by sliding an image's left padding one segment per turn, where a segment is a
 * quarter of the drawable's width. Two turns complete a wind: the wheel snaps back to the start
 * and the caller's completion action runs. turn keeps position and offset in step and stores the
 * parity of position in preferences. setPosition, resetOffset and resetWheel move the wheel
 * without running callbacks.
 */
package com.solnedex.gudakpro.main.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.solnedex.gudakpro.R;
import com.solnedex.gudakpro.main.AppPreferences;
import com.solnedex.gudakpro.media.GrantedAction;
import com.solnedex.gudakpro.media.SoundPlayer;

public class WheelView extends FrameLayout {

    private ImageView wheelImage;

    /**
     * Turns since the last reset; reaching 2 ends a wind.
     */
    private int position = 0;
    private int segmentWidth;
    private int offset;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.layout});
            typedArray.recycle();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View.inflate(getContext(), R.layout.merge_wheel_view, this);
        wheelImage = (ImageView) findViewById(R.id.wheel_image);

        // Example: width 404 gives 101, and each turn then moves (101/2)*2 = 100 px, since halving
        // first rounds an odd segment down to an even step.
        segmentWidth = wheelImage.getDrawable().getIntrinsicWidth() / 4;
        offset = 0;
    }

    public void turn(final GrantedAction afterEachTurn, final GrantedAction onWindComplete, boolean playSound) {
        position++;
        // Only the parity is stored: 1 after the first turn and 0 after the second.
        AppPreferences.setManualWheelCounter(position % 2);
        if (playSound) {
            SoundPlayer.getInstance(getContext()).playWind();
        }
        animateTurn(afterEachTurn, onWindComplete, playSound);
    }

    private void animateTurn(final GrantedAction afterEachTurn, final GrantedAction onWindComplete, final boolean playSound) {
        // The animation and the stored offset both move one segment on, as the left padding.
        animateOffset(offset, offset + (segmentWidth / 2) * 2, afterEachTurn, onWindComplete, playSound, true);
        offset = offset + (segmentWidth / 2) * 2;
        wheelImage.setPadding(offset, 0, 0, 0);
    }

    private void animateOffset(int prev, int newValue, final GrantedAction afterEachTurn, final GrantedAction onWindComplete, final Boolean playSound, boolean animate) {
        // When old and new values match nothing runs, including the callbacks; the step is 0 when
        // the drawable is under 8 px wide.
        if (newValue == prev) {
            return;
        }
        // Unanimated moves set the padding at once and skip both callbacks.
        if (!animate) {
            wheelImage.setPadding(newValue, 0, 0, 0);
            return;
        }
        final ValueAnimator valueAnimator = ValueAnimator.ofInt(prev, newValue);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                wheelImage.setPadding((int) animator.getAnimatedValue(), 0, 0, 0);
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // After the second turn the wind is complete: the wheel resets to position 0, the
                // ready sound plays and onWindComplete runs. afterEachTurn runs after every turn.
                if (position >= 2) {
                    if (playSound) {
                        SoundPlayer.getInstance(getContext()).playWindReady();
                    }
                    resetOffset();
                    if (onWindComplete != null) {
                        onWindComplete.run();
                    }
                }
                if (afterEachTurn != null) {
                    afterEachTurn.run();
                }
            }
        });
        valueAnimator.setDuration(600);
        valueAnimator.start();
    }

    public void setPosition(Integer current) {
        position = current;
        // Restores a saved position without animation or callbacks; preferences are not written.
        offset = (segmentWidth / 2) * 2 * position;
        wheelImage.setPadding(offset, 0, 0, 0);
    }

    /**
     * Used at the end of a wind; the jump back is immediate, not animated.
     */
    public void resetOffset() {
        position = 0;
        animateOffset(offset, 0, null, null, false, false);
        offset = 0;
    }

    public void resetWheel() {
        // A single silent turn, then one back to the start; the position and offset are forced
        // back to zero straight away.
        for (int i = 0; i < 1; i++) {
            turn(null, null, false);
        }
        animateOffset(offset, 0, null, null, false, true);
        position = 0;
        offset = 0;
    }
}
