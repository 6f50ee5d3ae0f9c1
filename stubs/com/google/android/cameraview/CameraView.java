// Stand-in for com.google.android.cameraview.CameraView (Google's CameraView library, which drives
// the device camera): a FrameLayout that keeps facing, auto focus and flash, opens and closes a
// pretend camera, shows the frame that camera sees as its preview, and delivers a JPEG of that frame
// to each callback's onPictureTaken on the main thread.
// The frame is made here: the back camera sees 640x480 blue (#2060C0), the front camera 480x640
// green (#20A040); the top-left quadrant is red (#E02020) in both, so turns and mirroring show.
package com.google.android.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class CameraView extends FrameLayout {
    private static final String TAG = "CameraView";

    public static final int FACING_BACK = 0;
    public static final int FACING_FRONT = 1;

    public static final int FLASH_OFF = 0;
    public static final int FLASH_ON = 1;
    public static final int FLASH_TORCH = 2;

    private final List<Callback> callbacks = new ArrayList<Callback>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint previewPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private int facing = FACING_BACK;
    private int flash = FLASH_OFF;
    private boolean autoFocus = true;
    private boolean opened;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setBackgroundColor(Color.BLACK);
    }

    /** Opens the camera of the current facing. */
    public void start() {
        // Unlike the real view, start and stop call no callback's onCameraOpened or
        // onCameraClosed.
        opened = true;
        Log.d(TAG, "camera opened, facing " + facing + ", flash " + flash + ", auto focus " + autoFocus);
        invalidate();
    }

    public void stop() {
        opened = false;
        invalidate();
    }

    /** Switching the facing while the camera is open closes it and opens the other one. */
    public void setFacing(int facing) {
        if (this.facing == facing) {
            return;
        }
        this.facing = facing;
        if (opened) {
            stop();
            start();
        }
    }

    public int getFacing() {
        return facing;
    }

    public void setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
    }

    public void setFlash(int flash) {
        // Flash and auto focus are only kept and logged; the frame is the same for every setting.
        this.flash = flash;
    }

    public int getFlash() {
        return flash;
    }

    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    /**
     * Takes a picture with the open camera: the frame is made and compressed now and handed to
     * every callback on the main thread, as the camera answers later.
     */
    public void takePicture() {
        if (!opened) {
            throw new IllegalStateException("Camera is not ready. Call start() before takePicture().");
        }
        Bitmap frame = makeFrame(facing);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        frame.recycle();
        final byte[] data = jpeg.toByteArray();
        Log.d(TAG, "picture taken, facing " + facing + ", flash " + flash + ", " + data.length + " bytes");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Callback callback : new ArrayList<Callback>(callbacks)) {
                    callback.onPictureTaken(CameraView.this, data);
                }
            }
        });
    }

    /** While the camera is open, the preview shows its frame fitted into the view. */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!opened || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        Bitmap frame = makeFrame(facing);
        float scale = Math.min((float) getWidth() / frame.getWidth(), (float) getHeight() / frame.getHeight());
        float left = (getWidth() - frame.getWidth() * scale) / 2;
        float top = (getHeight() - frame.getHeight() * scale) / 2;
        canvas.drawBitmap(frame, null, new RectF(left, top, left + frame.getWidth() * scale,
                top + frame.getHeight() * scale), previewPaint);
        frame.recycle();
    }

    private static Bitmap makeFrame(int facing) {
        boolean back = facing == FACING_BACK;
        int width = back ? 640 : 480;
        int height = back ? 480 : 640;
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(back ? Color.rgb(0x20, 0x60, 0xC0) : Color.rgb(0x20, 0xA0, 0x40));
        Paint marker = new Paint();
        marker.setColor(Color.rgb(0xE0, 0x20, 0x20));
        canvas.drawRect(0, 0, width / 2, height / 2, marker);
        return frame;
    }

    /**
     * Here onPictureTaken is abstract and the only method. In the real Callback, it,
     * onCameraOpened and onCameraClosed are empty methods.
     */
    public abstract static class Callback {

        public abstract void onPictureTaken(CameraView cameraView, byte[] data);
    }
}
