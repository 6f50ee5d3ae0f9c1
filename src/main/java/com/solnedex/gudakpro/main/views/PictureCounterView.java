/*
 * Shows a counter from 0 to 24 by sliding a tall digits image inside a FrameLayout through its
 * bottom padding. A whole picture moves the image by twice one twenty-fifth of its height and a
 * shot moves it by half that, so two shots make one picture. Reaching 24 runs the no-film action.
 * Offsets come from the drawable's height, so onFinishInflate must run before any other method.
 */
package com.solnedex.gudakpro.main.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.solnedex.gudakpro.R;
import com.solnedex.gudakpro.media.GrantedAction;
import com.solnedex.gudakpro.media.SoundPlayer;

public class PictureCounterView extends FrameLayout {


    /**
     * Pictures taken, kept in 0..24; increments past 24 are clamped.
     */
    private int counter = 0;
    private ImageView digits;
    private int digitHeight;
    private int paddingOffset;
    private GrantedAction noFilmAction;
    /**
     * Half steps since the last whole count; onShot turns every two into one increment.
     */
    private int pendingSteps;

    public PictureCounterView(Context context, AttributeSet attrs) {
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
        View.inflate(getContext(), R.layout.merge_counter_view, this);
        digits = (ImageView) findViewById(R.id.digits);

        digitHeight = digits.getDrawable().getIntrinsicHeight();
        // The arithmetic is integer throughout except the float factor. Example: height 1000 gives
        // 1000/25 = 40, and 40 * -24.4 = -976. Counter 3 adds 3*1000/25*2 = 240, so the padding is
        // -736, and each further picture adds 80.
        paddingOffset = Math.round(digitHeight / 25 * -24.4f) + counter * digitHeight / 25 * 2;
        digits.setPadding(0, 0, 0, paddingOffset);

    }

    /**
     * Past 24 nothing plays or moves. The sound is stopped before being played so it restarts, and
     * noFilmAction must be set before the count can reach 24.
     */
    public void addPicture() {
        counter++;
        if (counter > 24) {
            counter = 24;
        } else {
            SoundPlayer.getInstance(getContext()).stopLoadFilm();
            SoundPlayer.getInstance(getContext()).playLoadFilm();
            updateDigits();
            if (counter == 24) {
                noFilmAction.run();
            }
        }
    }

    private void updateDigits() {
        int newOffset = Math.round(digitHeight / 25 * -24.4f) + counter * digitHeight / 25 * 2;
        animatePadding(paddingOffset, newOffset);
        paddingOffset = newOffset;
        digits.setPadding(0, 0, 0, paddingOffset);
    }

    /**
     * Moves by half a picture, 40 px in the height-1000 example, without touching counter; the
     * padding follows only through the animation.
     */
    private void advanceStep() {
        pendingSteps++;

        animatePadding(paddingOffset, paddingOffset + (digitHeight / 25));
        paddingOffset = paddingOffset + (digitHeight / 25);

    }

    private void animatePadding(int prev, int newValue) {
        final ValueAnimator valueAnimator = ValueAnimator.ofInt(prev, newValue);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                digits.setPadding(0, 0, 0, (int) animator.getAnimatedValue());
            }
        });
        valueAnimator.setDuration(600);
        valueAnimator.start();
    }

    public void setCurrentCounter(Integer current) {
        counter = current;
        paddingOffset = Math.round(digitHeight / 25 * -24.4f) + counter * digitHeight / 25 * 2;
        digits.setPadding(0, 0, 0, paddingOffset);
    }

    public Integer getCurrentCounter() {
        return counter;
    }

    public boolean hasRemaining() {
        return counter < 24;
    }

    public void setNoFilmAction(GrantedAction noFilmAction) {
        this.noFilmAction = noFilmAction;
    }

    public void resetDigits() {
        // Snaps the image back to the position the counter implies, discarding the drift from half
        // steps; pendingSteps keeps its value.
        animatePadding(paddingOffset, Math.round(digitHeight / 25 * -24.4f + counter * digitHeight / 25 * 2));
        paddingOffset = Math.round(digitHeight / 25 * -24.4f + counter * digitHeight / 25 * 2);
        SoundPlayer.getInstance(getContext()).stopLoadFilm();
        SoundPlayer.getInstance(getContext()).playLoadFilm();
    }

    public void onShot() {
        advanceStep();
        if (pendingSteps >= 2) {
            counter++;
            pendingSteps = 0;
            if (counter > 24) {
                counter = 24;
            } else if (counter == 24) {
                noFilmAction.run();
            }
        }

    }

    /**
     * Only moves the image; the count rises on a later onShot. For example, addHalfSteps(1)
     * followed by one onShot reaches two pending steps and increments the counter.
     */
    public void addHalfSteps(Integer halfSteps) {
        for (int i = 0; i < halfSteps; i++) {
            advanceStep();
        }
    }
}
