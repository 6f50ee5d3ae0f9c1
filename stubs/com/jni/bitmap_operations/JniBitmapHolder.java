// Stand-in for com.jni.bitmap_operations.JniBitmapHolder (the native AndroidJniBitmapOperations
// library): it holds a copy of a bitmap's ARGB pixels, so the caller may recycle the bitmap, and does
// the same quarter turns and mirror in Java on that pixel array.
package com.jni.bitmap_operations;

import android.graphics.Bitmap;

public class JniBitmapHolder {
    private int[] pixels;
    private int width;
    private int height;

    public void storeBitmap(Bitmap bitmap) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    }

    /** A quarter turn clockwise: the top-left corner goes to the top-right. */
    public void rotateBitmapCw90() {
        int[] rotated = new int[pixels.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                rotated[x * height + (height - 1 - y)] = pixels[y * width + x];
            }
        }
        swapSize(rotated);
    }

    /** A quarter turn counter-clockwise: the top-left corner goes to the bottom-left. */
    public void rotateBitmapCcw90() {
        int[] rotated = new int[pixels.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                rotated[(width - 1 - x) * height + y] = pixels[y * width + x];
            }
        }
        swapSize(rotated);
    }

    public void rotateBitmap180() {
        int[] rotated = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            rotated[pixels.length - 1 - i] = pixels[i];
        }
        pixels = rotated;
    }

    /** Mirrors left and right. */
    public void flipBitmapHorizontal() {
        for (int y = 0; y < height; y++) {
            int row = y * width;
            for (int left = 0, right = width - 1; left < right; left++, right--) {
                int pixel = pixels[row + left];
                pixels[row + left] = pixels[row + right];
                pixels[row + right] = pixel;
            }
        }
    }

    /** Returns a new ARGB_8888 bitmap of the held pixels and lets the held copy go. */
    public Bitmap getBitmapAndFree() {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        pixels = null;
        width = 0;
        height = 0;
        return bitmap;
    }

    private void swapSize(int[] rotated) {
        pixels = rotated;
        int oldWidth = width;
        width = height;
        height = oldWidth;
    }
}
