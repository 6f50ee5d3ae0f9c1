package com.solnedex.gudakpro.media;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.solnedex.gudakpro.R;
import com.solnedex.gudakpro.billing.BillingHelper;
import com.solnedex.gudakpro.main.AppPreferences;
import com.solnedex.gudakpro.main.services.TaskService;
import com.solnedex.gudakpro.model.Picture;

import io.realm.Realm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * File, time and store helpers shared by the screens and TaskService.
 */
public class MediaUtils {

    private static final String TAG = "MediaUtils";
    private static final String FILE_PROVIDER_AUTHORITY = "com.solnedex.gudakpro.fileprovider";

    /**
     * Heap in use, in megabytes.
     */
    public static long getUsedMemory() {
        Runtime runtime = Runtime.getRuntime();
        // Integer division truncates toward zero, so 1.9 MB in use reports as 1.
        return (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);
    }

    public static void startTaskService(Context context) {
        TaskService.enqueueTask(context, new Intent(context, TaskService.class));
    }

    /**
     * Writes the bitmap as a JPEG; the bitmap stays usable.
     */
    public static void saveBitmapToPath(String path, Bitmap bitmap) {
        // try-with-resources closes the stream even when compress fails; a failed write is only
        // printed and the caller gets no signal.
        try (FileOutputStream out = new FileOutputStream(path)) {
            // Quality runs 0 to 100; 95 keeps near-full quality.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void writeBytesToPath(String path, byte[] data) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static Bitmap decodeFile(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Copies the file into the public Pictures folder and, when scan is set, registers the copy
     * with the media scanner so gallery apps show it.
     */
    public static void saveToGallery(String path, Context context, boolean showToast, boolean scan) {
        File source = new File(path);
        File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The mkdirs result is ignored because it is also false when the folder already exists; a
        // folder that truly can't be made surfaces as an IOException in copyFile.
        directory.mkdirs();
        // The copy keeps the source's file name, so an earlier copy with that name is overwritten.
        File target = new File(directory, source.getName());
        try {
            copyFile(source, target);
        } catch (IOException e) {
            e.printStackTrace();
            // After a failed copy there is neither a scan nor a toast.
            return;
        }
        if (scan) {
            // The MIME type is always "image/jpeg", whatever the file holds.
            MediaScannerConnection.scanFile(context, new String[]{target.getPath()}, new String[]{"image/jpeg"}, null);
        }
        if (showToast) {
            Toast.makeText(context, R.string.picture_saved, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Saves the processed file of each picture of the film to the device gallery.
     */
    public static void saveAllPhotos(Long filmId, FilmRepository repository, Context context) {
        for (Picture picture : repository.findPicturesByFilmId(filmId)) {
            // There is no toast per picture, but each copy is scanned so the gallery lists it.
            saveToGallery(picture.getFilePath(), context, false, true);
        }
    }

    public static long millisUntil(long time) {
        return time - System.currentTimeMillis();
    }

    public static long millisUntil(Date date) {
        return millisUntil(date.getTime());
    }

    /**
     * Milliseconds from now until time plus offsetSeconds; negative once that moment has passed.
     */
    public static long computeRemainingTime(long time, long offsetSeconds) {
        // An offset of 30 adds 30000 ms to time before subtracting now.
        return millisUntil(time + TimeUnit.SECONDS.toMillis(offsetSeconds));
    }

    /**
     * Milliseconds left until the new-film date.
     */
    public static long getRemainingShortTime(long newFilmDate) {
        return millisUntil(newFilmDate);
    }

    public static String formatDate(Date date) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(date);
    }

    /**
     * Shows "prefix hh:mm:ss suffix"; hours are not wrapped into days, and a null suffix is left
     * out.
     */
    public static void setFormattedTime(TextView view, long remaining, String prefix, String suffix) {
        // Negative time clamps to zero, so a past moment shows 00:00:00; toSeconds truncates, so
        // 1999 ms shows as 1 second.
        long seconds = Math.max(0L, TimeUnit.MILLISECONDS.toSeconds(remaining));
        // 90061000 ms gives 90061 s, shown as "25:01:01". Locale.US keeps ASCII digits under any
        // default locale.
        String time = String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
        String text = prefix + " " + time;
        if (suffix != null) {
            text = text + " " + suffix;
        }
        view.setText(text);
    }

    /**
     * Counts down millis in one-second ticks into the view, then runs onFinish. The timer is
     * already started.
     */
    public static CountDownTimer startCountdown(Context context, final TextView view, long millis, int prefixId, Integer suffixId, final GrantedAction onFinish) {
        final String prefix = context.getString(prefixId);
        final String suffix = suffixId != null ? context.getString(suffixId) : null;
        CountDownTimer timer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                setFormattedTime(view, millisUntilFinished, prefix, suffix);
            }

            @Override
            public void onFinish() {
                // The last onTick can stop short of zero, so the view is set to 00:00:00 before
                // the action runs.
                setFormattedTime(view, 0L, prefix, suffix);
                onFinish.run();
            }
        };
        timer.start();
        return timer;
    }

    /**
     * A store listener: a successful "express" purchase stores the licence and runs onPurchased;
     * any other answer leaves everything as it is.
     */
    public static BillingHelper.CameraController createPurchaseListener(Context context, final GrantedAction onPurchased) {
        return new BillingHelper.CameraController() {
            @Override
            public void onPurchaseFinished(BillingHelper.Result result, BillingHelper.Purchase purchase) {
                // A failure or a missing purchase returns before any preference is touched.
                if (result.isFailure() || purchase == null) {
                    Log.d(TAG, "Purchase not completed: " + result);
                    return;
                }
                // A successful purchase of any other SKU is ignored.
                if ("express".equals(purchase.getSku())) {
                    AppPreferences.setExpressLicense(true);
                    onPurchased.run();
                }
            }
        };
    }

    /**
     * A content Uri for a file in the app's files or cache folder, to be read by other apps.
     */
    public static Uri getFileUri(Context context, String path) {
        // The authority must match the provider declared for the app, and the file must lie in a
        // folder the provider exposes, or getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, new File(path));
    }

    /**
     * Copies the database into a cache file and returns its content Uri.
     */
    public static Uri exportRealmFile(Realm realm, Context context) {
        // A fixed name in the cache folder means each export replaces the last one.
        File export = new File(context.getCacheDir(), "database_export.realm");
        if (export.exists()) {
            // Realm's writeCopyTo refuses an existing target file, so the old export is removed
            // first.
            export.delete();
        }
        realm.writeCopyTo(export);
        return getFileUri(context, export.getPath());
    }

    private static void copyFile(File source, File target) throws IOException {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            // Copies in 8 KB chunks. Only the bytes actually read are written, because the last
            // chunk is usually partial.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
