/*
 * Reduces a bitmap to one gray level in two steps: averageRgb sums the red, green and blue
 * channels of every non-transparent pixel and divides each sum by the count of such pixels, then a
 * Grayscale instance maps that average triple to a single gray value using one of four weightings
 * picked by its mode. createGrayscale builds a Grayscale with any mode, and the private
 * no-argument constructor defaults to mode 2.
 */
package com.solnedex.gudakpro.media;

import android.graphics.Bitmap;
import android.graphics.Color;

public class ColorUtils {

    private final static Grayscale DEFAULT_GRAYSCALE = new Grayscale();

    public static Grayscale createGrayscale(int mode) {
        return new Grayscale(mode);
    }

    public static int[] averageRgb(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Starts as the full pixel count and drops by one per transparent pixel; if every pixel is
        // transparent it reaches zero and the long divisions below throw ArithmeticException.
        int area = width * height;

        // Make sure black (transparent) pixels don't count if there's any.
        long red=0, green=0, blue=0;
        for (int i = 0; i < width; ++i) {
            for (int j = 0; j < height; ++j) {
                int pixel = bitmap.getPixel(i, j);
                if (pixel == Color.TRANSPARENT) {
                    --area;
                } else {
                    red += Color.red(pixel);
                    green += Color.green(pixel);
                    blue += Color.blue(pixel);
                }
            }
        }

        return new int[]{(int) (red/area), (int) (green/area), (int) (blue/area)};
    }

    public static final class Grayscale {

        private int mode;

        private Grayscale() {
            this(2);
        }

        private Grayscale(int mode) {
            this.mode = mode;
        }

        public int convertBitmap(Bitmap bitmap) {
            return convertRgb(averageRgb(bitmap));
        }

        public int convertRgb(int[] rgb) {
            return toGray(rgb[0], rgb[1], rgb[2]);
        }

        public int toGray(int r, int g, int b) {
            int gray;

            // Example for pure red (255, 0, 0): mode 2 gives 54, mode 3 gives 510/6 = 85, mode 5
            // gives 765>>3 = 95, and any other mode gives 76.
            switch (mode) {
                case 2: // 0.2126*R + 0.7152*G + 0.0722*B
                    gray = Math.round(0.2126f*r + 0.7152f*g + 0.0722f*b);
                    break;
                case 3: // (R + R + G + G + G + B) / 6
                    gray = (r + r + b + g + g + g) / 6;
                    break;
                case 5: // (R + R + R + G + G + G + G + B) / 8
                    gray = (r + r + r + b + g + g + g + g) >> 3;
                    break;
                default: // 0.299*R + 0.587*G + 0.114*B
                    gray = Math.round(0.299f*r + 0.587f*g + 0.114f*b);
                    break;
            }

            return gray;
        }
    }
}
