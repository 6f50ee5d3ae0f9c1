package com.solnedex.gudakpro.main;

import android.graphics.ColorMatrix;

/**
 * Colour matrices used by FilterHelper.
 */
public class FilterMatrices {

    /**
     * Warm tint: red lifted, blue lowered, alpha kept.
     */
    public static final float[] warmMatrix = {
            1.10f, 0.05f, 0.00f, 0, 12f,
            0.00f, 1.02f, 0.00f, 0, 6f,
            0.00f, 0.00f, 0.85f, 0, -10f,
            0.00f, 0.00f, 0.00f, 1, 0f
    };

    /**
     * Scales the colour channels so that full intensity (max) drops by level; level 0 gives the
     * identity matrix.
     */
    public static ColorMatrix brightnessMatrix(float level, int max) {
        // max must not be 0. Example: level 64 and max 255 give a scale of 191 / 255, about 0.75;
        // level equal to max gives black.
        float scale = (max - level) / max;
        ColorMatrix matrix = new ColorMatrix();
        matrix.setScale(scale, scale, scale, 1f);
        return matrix;
    }
}
