/*
 * Runs the camera screen. onCreate wires the buttons, the wheel swipes and the CameraView
 * callback, loads or creates the film named in AppPreferences, restores a half-done wind and
 * starts TaskService, whose local "new film" broadcast reloads the film. A shot runs shoot, then
 * takePicture, which sets shooting; the camera's callback reaches onPicture, which either fills
 * the open rotation guide or posts savePicture to a worker thread and counts the shot, at once or
 * after the wheel is wound. finishFilm ends the film when the counter runs out and starts a
 * one-hour wait for the next one. The current count, the film id, the wheel state and the new-film
 * date all live in AppPreferences rather than in fields.
 */
package com.solnedex.gudakpro.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.media.ExifInterface;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.cameraview.CameraView;
import com.solnedex.gudakpro.R;
import com.solnedex.gudakpro.main.views.PictureCounterView;
import com.solnedex.gudakpro.main.views.SwipeTouchListener;
import com.solnedex.gudakpro.main.views.WheelView;
import com.solnedex.gudakpro.media.FilmRepository;
import com.solnedex.gudakpro.media.GpsFormatter;
import com.solnedex.gudakpro.media.GrantedAction;
import com.solnedex.gudakpro.media.MediaUtils;
import com.solnedex.gudakpro.media.SoundPlayer;
import com.solnedex.gudakpro.model.Film;
import com.solnedex.gudakpro.model.Picture;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Camera screen and launcher: shoots pictures into the current film, counts them, winds the wheel
 * when that setting is on and finishes the film at 24.
 */
public class MainActivity extends LocationActivity implements View.OnClickListener {

    /**
     * Passed to both the direct request and the rationale dialog, and matched in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    /**
     * Only local broadcasts with this action reach newFilmReceiver.
     */
    private static final String TASK_ACTION = "com.solnedex.gudakpro.main.services.TaskService.REQUEST_PROCESSED";
    /**
     * Extra read by newFilmReceiver to pick out the "new film" message.
     */
    private static final String TASK_MSG = "com.solnedex.gudakpro.main.services.TaskService.TASK_MSG";
    // Colour themes by AppPreferences' index: yellow, green, blue, purple, pink, orange.
    private static final int[] THEME_COLORS = {R.color.yellow, R.color.green, R.color.blue, R.color.purple, R.color.pink, R.color.orange};

    private CameraView cameraView;
    private PictureCounterView counter;
    private WheelView wheel;
    private Button flashButton;
    private FilmRepository repository;
    /**
     * Runs picture saving on its own thread so that decoding and file writes stay off the main
     * thread; its looper is quit in onDestroy.
     */
    private Handler backgroundHandler;
    /**
     * Null while a new-film wait runs or right after finishFilm; shoot opens the no-film dialog in
     * that case.
     */
    private Film film;
    /**
     * Non-null while the rotation guide is open; onPicture sends shots it did not ask for to this
     * view's picture.
     */
    private View guideView;
    /**
     * Set by takePicture and cleared by onPicture or onPause; it blocks a second shot while one is
     * pending and tells onPicture whether a picture was asked for.
     */
    private boolean shooting;
    /**
     * True while a wheel turn is animating, so windWheel ignores extra swipes.
     */
    private boolean winding;

    /**
     * Reloads the film only for the "new film" message; other messages are ignored, and equals on
     * the literal also handles a missing extra.
     */
    private final BroadcastReceiver newFilmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Calling equals on the literal avoids a NullPointerException when the extra is
            // absent.
            if ("new film".equals(intent.getStringExtra(TASK_MSG))) {
                loadFilm();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // super.onCreate has already initialised AppPreferences when needed, so this call must
        // stay after it.
        repository = AppPreferences.getHelper();
        HandlerThread handlerThread = new HandlerThread("background");
        handlerThread.start();
        // The thread is not kept in a field; onDestroy reaches it through this handler's looper.
        backgroundHandler = new Handler(handlerThread.getLooper());

        cameraView = (CameraView) findViewById(R.id.camera);
        counter = (PictureCounterView) findViewById(R.id.counter);
        wheel = (WheelView) findViewById(R.id.wheel);
        flashButton = (Button) findViewById(R.id.flash);
        // Every picture the camera delivers goes through onPicture, including those taken from the
        // rotation guide.
        cameraView.addCallback(new CameraView.Callback() {
            @Override
            public void onPictureTaken(CameraView cameraView, byte[] data) {
                onPicture(data);
            }
        });
        // Each of these ids is dispatched in onClick.
        int[] buttons = {R.id.shutter, R.id.flash, R.id.switch_camera, R.id.timer, R.id.gallery, R.id.settings, R.id.info, R.id.color_theme};
        for (int id : buttons) {
            findViewById(id).setOnClickListener(this);
        }
        // A swipe in either direction winds the same way.
        wheel.setOnTouchListener(new SwipeTouchListener(this) {
            @Override
            public void onSwipeLeft() {
                windWheel();
            }

            @Override
            public void onSwipeRight() {
                windWheel();
            }
        });
        // The counter calls this when no frames are left, which finishes the film.
        counter.setNoFilmAction(new GrantedAction() {
            @Override
            public void run() {
                finishFilm();
            }
        });

        // loadFilm sets the counter from the stored count first, so the half steps below are added
        // on top of it.
        loadFilm();
        showWheel();
        // A wind left half done before a restart shows its half step on the wheel and the counter.
        if (AppPreferences.getManualWheelEnabled()) {
            wheel.setPosition(AppPreferences.getManualWheelCounter());
            counter.addHalfSteps(AppPreferences.getManualWheelCounter());
        }
        applyColorTheme();
        // Registered until onDestroy, so a new film from TaskService is loaded even while the
        // screen is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(newFilmReceiver, new IntentFilter(TASK_ACTION));
        MediaUtils.startTaskService(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Checked on each resume because the ringer mode can change while the screen is away;
        // silent or vibrate mode mutes the shutter sounds.
        SoundPlayer.getInstance(this).setSoundEnabled(audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL);
        // Without the camera permission, it is requested here instead of starting the camera.
        if (hasCameraPermission()) {
            cameraView.start();
        } else {
            requestCameraPermission();
        }
    }

    @Override
    protected void onPause() {
        // A closed camera delivers no pending picture, so the shutter must not wait for it.
        shooting = false;
        // Stopped after clearing shooting, so a picture that never arrives cannot leave the
        // shutter blocked.
        cameraView.stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(newFilmReceiver);
        // quitSafely, on API 18 and up, still runs saves already posted; quit on older versions
        // drops them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            backgroundHandler.getLooper().quitSafely();
        } else {
            backgroundHandler.getLooper().quit();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.shutter:
                shoot(false);
                break;
            case R.id.timer:
                shoot(true);
                break;
            case R.id.flash:
                // flashOn is true when the flash is off now, so a click toggles it; any mode other
                // than off counts as on and turns it off.
                boolean flashOn = cameraView.getFlash() == CameraView.FLASH_OFF;
                // When turning on, the torch setting chooses between continuous torch and normal
                // flash.
                cameraView.setFlash(flashOn ? (AppPreferences.getTorchFlash() ? CameraView.FLASH_TORCH : CameraView.FLASH_ON) : CameraView.FLASH_OFF);
                flashButton.setText(flashOn ? R.string.flash_on : R.string.flash_off);
                break;
            case R.id.switch_camera:
                // Flips between the back and front camera.
                cameraView.setFacing(cameraView.getFacing() == CameraView.FACING_BACK ? CameraView.FACING_FRONT : CameraView.FACING_BACK);
                break;
            case R.id.gallery:
                startActivity(new Intent(this, GalleryActivity.class));
                break;
            case R.id.settings:
                // After the settings dialog, showWheel re-reads whether the wheel is on.
                DialogHelper.showSettingsDialog(this, null, new GrantedAction() {
                    @Override
                    public void run() {
                        showWheel();
                    }
                });
                break;
            case R.id.info:
                // The info popup is handed the shared repository.
                DialogHelper.showInfoPopup(this, repository);
                break;
            case R.id.color_theme:
                // After a new theme is picked, applyColorTheme repaints the frame.
                DialogHelper.showColorThemeDialog(this, new GrantedAction() {
                    @Override
                    public void run() {
                        applyColorTheme();
                    }
                });
                break;
        }
    }

    /**
     * Without a film the no-film countdown opens; with the wheel on, a shot waits for the wind.
     */
    private void shoot(boolean withTimer) {
        // The dialog is given the new-film date, and its action reloads the film when the wait is
        // over.
        if (film == null) {
            DialogHelper.showNoFilmDialog(this, new Date(AppPreferences.getNewFilmDate()), new GrantedAction() {
                @Override
                public void run() {
                    loadFilm();
                }
            });
            return;
        }
        // A shot is ignored while one is pending, and also while the wheel is on and has not been
        // wound since the last shot.
        if (shooting || (AppPreferences.getManualWheelEnabled() && !AppPreferences.isManualWheelReady())) {
            return;
        }
        // The permission is checked again here because it can be revoked while the screen is
        // shown.
        if (!hasCameraPermission()) {
            requestCameraPermission();
            return;
        }
        // With the timer, the countdown dialog is created and shown here and takes the picture
        // when it ends.
        if (withTimer) {
            DialogHelper.showCountdownDialog(this, new GrantedAction() {
                @Override
                public void run() {
                    takePicture();
                }
            }, 5).show();
        } else {
            takePicture();
        }
    }

    private void takePicture() {
        // Set before asking for the picture, so that onPicture treats the result as a real shot.
        shooting = true;
        SoundPlayer soundPlayer = SoundPlayer.getInstance(this);
        soundPlayer.playShutter();
        // The flash sound plays only when the flash mode is not off.
        if (cameraView.getFlash() != CameraView.FLASH_OFF) {
            soundPlayer.playFlash();
        }
        cameraView.takePicture();
    }

    /**
     * A shot this screen asked for is saved on the background handler and counted; the camera
     * guide's shots only fill the guide's picture.
     */
    private void onPicture(final byte[] data) {
        // Rotation and mirror are read on the main thread when the picture arrives, before any
        // work is posted.
        final int rotation = cameraCorrection();
        final boolean mirror = cameraView.getFacing() == CameraView.FACING_FRONT && AppPreferences.getMirrorFeatureEnabled();
        // A picture that was not asked for only fills the guide's view, and only while the guide
        // is open.
        if (!shooting) {
            if (guideView != null) {
                ImageView pictureView = (ImageView) guideView.findViewById(R.id.picture);
                // Decoded to the view's current size, with the same rotation and mirroring as a
                // saved shot.
                pictureView.setImageBitmap(FilterHelper.decodeScaled(data, rotation, mirror, pictureView.getWidth(), pictureView.getHeight()));
            }
            return;
        }
        // Cleared as soon as the picture arrives, so the next shot does not wait for the save.
        shooting = false;
        SoundPlayer.getInstance(this).stopFlash();
        // The film id and location are taken now, so the picture is stored in the film it was shot
        // on even if that film ends before the save runs.
        final Long filmId = film.getCreationMillis();
        final Location location = getLastLocation();
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                // Opens a repository for the worker thread and closes it once the save is done.
                FilmRepository threadRepository = AppPreferences.getHelper().openAnotherThread();
                savePicture(FilterHelper.decodeWithEffect(data, rotation, mirror), MainActivity.this, threadRepository, location, null, null, filmId);
                threadRepository.close();
            }
        });
        // With the wheel on, the shot is counted only when the wind completes; without it, the
        // count and counter move at once.
        if (AppPreferences.getManualWheelEnabled()) {
            AppPreferences.setManualWheelReady(false);
        } else {
            AppPreferences.setCurrentCount(AppPreferences.getCurrentCount() + 1);
            counter.addPicture();
        }
    }

    /**
     * The correction of the camera in use, as 0, 90, 180 or 270 degrees.
     */
    private int cameraCorrection() {
        // The correction of whichever camera is facing now.
        int degrees = cameraView.getFacing() == CameraView.FACING_BACK
                ? AppPreferences.getBackCameraCorrection() : AppPreferences.getFrontCameraCorrection();
        // Normalises to 0 to 359: -90 gives (-90 + 360) % 360 = 270, and 450 gives 90.
        return (degrees % 360 + 360) % 360;
    }

    /**
     * Each swipe of a pending wind turns the wheel and moves the counter half a step; the second
     * counts the picture and makes the wheel ready.
     */
    private void windWheel() {
        // Swipes do nothing during a turn or when the wheel is already wound.
        if (winding || AppPreferences.isManualWheelReady()) {
            return;
        }
        winding = true;
        // The counter moves before the turn starts.
        counter.onShot();
        // The first action clears winding; the second adds one to the stored count and marks the
        // wheel ready.
        wheel.turn(new GrantedAction() {
            @Override
            public void run() {
                winding = false;
            }
        }, new GrantedAction() {
            @Override
            public void run() {
                AppPreferences.setCurrentCount(AppPreferences.getCurrentCount() + 1);
                AppPreferences.setManualWheelReady(true);
            }
        }, true);
    }

    /**
     * Finishes the full film, starts the wait for the next one and lets TaskService develop it.
     */
    private void finishFilm() {
        // film is cleared first, so a shot from here on opens the no-film dialog.
        final Film finished = film;
        film = null;
        repository.runInTransaction(new GrantedAction() {
            @Override
            public void run() {
                // Redeveloped inside a repository transaction, dated now.
                finished.redevelop(new Date());
            }
        });
        // The next film may load in one hour: now + 3,600,000 ms.
        AppPreferences.setNewFilmDate(System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1));
        MediaUtils.startTaskService(this);
    }

    /**
     * Loads the current film, or makes a new one when none is loaded and no new-film wait runs.
     */
    private void loadFilm() {
        // Cleared first so that film stays null whenever the checks below do not give one.
        film = null;
        // A new-film date that passed while TaskService was not running ends the wait here.
        if (AppPreferences.getNewFilmDate() != 0 && AppPreferences.getNewFilmDate() <= System.currentTimeMillis()) {
            // Clearing the date and zeroing the film id make the lookup below miss, so a new film
            // is created; a date of T checked at T + 1 ends the wait.
            AppPreferences.clearNewFilmDate();
            AppPreferences.setCurrentFilmId(0L);
        }
        // While the wait still runs, the date is in the future and film stays null.
        if (AppPreferences.getNewFilmDate() == 0) {
            film = repository.findFilmById(AppPreferences.getCurrentFilmId());
            if (film == null) {
                // The new film's creation millis become the current film id, and the count starts
                // again at 0.
                film = repository.createFilm();
                AppPreferences.setCurrentFilmId(film.getCreationMillis());
                AppPreferences.setCurrentCount(0);
            }
        }
        // The counter shows the stored count even when no film is loaded.
        counter.setCurrentCounter(AppPreferences.getCurrentCount());
    }

    private void showWheel() {
        // GONE rather than INVISIBLE, so the layout closes up without the wheel.
        wheel.setVisibility(AppPreferences.getManualWheelEnabled() ? View.VISIBLE : View.GONE);
    }

    private void applyColorTheme() {
        // The stored index picks an entry of THEME_COLORS, which is resolved to a colour for this
        // context.
        findViewById(R.id.theme_frame).setBackgroundColor(ContextCompat.getColor(this, THEME_COLORS[AppPreferences.getColorThemeIndex()]));
    }

    private boolean hasCameraPermission() {
        // Only the CAMERA permission is checked; location is handled apart.
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestCameraPermission() {
        String[] permissions = {android.Manifest.permission.CAMERA};
        // Location is asked in the same request, since Android serves one request at a time.
        if (!AppPreferences.isLocationDenied() && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Location is added only when the settings allow it and it is not granted yet.
            permissions = new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.ACCESS_FINE_LOCATION};
        }
        // Whether to show a rationale is decided by the camera permission alone; the dialog is
        // given the full list to request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CAMERA)) {
            // The rationale dialog receives the same request code, so its result arrives in
            // onRequestPermissionsResult.
            DialogHelper.PermissionDialogFragment.newInstance(R.string.camera_permission_confirmation, permissions,
                    REQUEST_CAMERA_PERMISSION, R.string.camera_permission_not_granted).show(getSupportFragmentManager(), "permission");
        } else {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_CAMERA_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only grantResults[0] is checked, and the camera is always first in the request; an empty
        // array means the request was cancelled.
        if (requestCode == REQUEST_CAMERA_PERMISSION && (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            Toast.makeText(this, R.string.camera_permission_not_granted, Toast.LENGTH_SHORT).show();
        }
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // Runs after any result of this request, since location may have been granted along
            // with the camera.
            startLocationUpdates();
        }
    }

    /**
     * Opens the rotation guide for one camera; while it is open, shots fill its picture.
     */
    public void showCameraGuide(boolean isBack, Integer buttonText, GrantedAction onDone, GrantedAction onCancel) {
        // The first action passed clears guideView, which stops shots from being routed to the
        // guide.
        guideView = DialogHelper.showRotationGuideDialog(this, new GrantedAction() {
            @Override
            public void run() {
                guideView = null;
            }
        }, cameraView, isBack, isBack ? R.string.back_camera_adjustment : R.string.front_camera_adjustment, buttonText, onDone, onCancel);
    }

    /**
     * Shows the counter at the stored count; a count that reaches 24 finishes the film.
     */
    public void refreshCounter() {
        counter.setCurrentCounter(AppPreferences.getCurrentCount());
        // The film check keeps a film that is already finished from being finished twice.
        if (film != null && !counter.hasRemaining()) {
            finishFilm();
        }
    }

    /**
     * Shows the wheel and turns it back to its start.
     */
    public void lockWheel() {
        wheel.setVisibility(View.VISIBLE);
        wheel.resetWheel();
        // The stored counter goes back to 0 together with the wheel, so a restart does not restore
        // a half wind.
        AppPreferences.setManualWheelCounter(0);
    }

    /**
     * Writes the original and the filtered JPEG into app storage and stores their Picture in the
     * film (the current one when filmId is null, made when there is none); the film gets its cover
     * when it has none, then onSaved runs.
     */
    public static void savePicture(Bitmap bitmap, Activity activity, final FilmRepository repository, Location location,
                                   GrantedAction onSaved, ExifInterface exif, Long filmId) {
        // Static, so other screens can save through their own repository without a MainActivity.
        Film film;
        // With a null filmId the current film is used, created when missing; unlike loadFilm, this
        // does not reset the count.
        if (filmId == null) {
            film = repository.findFilmById(AppPreferences.getCurrentFilmId());
            if (film == null) {
                film = repository.createFilm();
                AppPreferences.setCurrentFilmId(film.getCreationMillis());
            }
            filmId = film.getCreationMillis();
        } else {
            // A filmId with no stored film leaves film null; the picture is still saved under that
            // id, but the cover step is skipped.
            film = repository.findFilmById(filmId);
        }
        // One id names both files: original_<id>.jpg and <id>.jpg in the app's files directory.
        Long id = repository.nextId();
        String originalPath = new File(activity.getFilesDir(), "original_" + id + ".jpg").getPath();
        String filteredPath = new File(activity.getFilesDir(), id + ".jpg").getPath();
        Picture picture = new Picture(id, originalPath, filteredPath, filmId);
        // The unfiltered bitmap is saved first; the filtered JPEG is made from the same bitmap,
        // using the picture's last-modify date.
        MediaUtils.saveBitmapToPath(originalPath, bitmap);
        MediaUtils.writeBytesToPath(filteredPath, FilterHelper.filterToJpeg(activity, bitmap, picture.getLastModifyDate()));
        // The location is dropped when the settings deny it, even if the caller passed one.
        Location gps = AppPreferences.isLocationDenied() ? null : location;
        // The EXIF step runs only when there is a date source or a location, and then writes to
        // both files.
        if (exif != null || gps != null) {
            writeExif(originalPath, exif, gps);
            writeExif(filteredPath, exif, gps);
        }
        // The record is saved only after both files are written.
        repository.savePicture(picture);
        // The cover is refreshed in a transaction only while the film's summary is null or empty.
        if (film != null && (film.getSummary() == null || film.getSummary().isEmpty())) {
            final Long coverFilmId = filmId;
            repository.runInTransaction(new GrantedAction() {
                @Override
                public void run() {
                    repository.refreshSummary(coverFilmId);
                }
            });
        }
        if (onSaved != null) {
            // Runs on the calling thread, which for shots from this screen is the worker thread.
            onSaved.run();
        }
    }

    /**
     * Keeps the source's date tags and adds the location as GPS tags.
     */
    private static void writeExif(String path, ExifInterface source, Location location) {
        try {
            // Opens the tags already in the written file so that the ones below are added to them.
            ExifInterface exif = new ExifInterface(path);
            if (source != null) {
                // Only the two date tags are copied from the source, and only those it actually
                // has.
                for (String tag : new String[]{ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL}) {
                    if (source.getAttribute(tag) != null) {
                        exif.setAttribute(tag, source.getAttribute(tag));
                    }
                }
            }
            if (location != null) {
                // Each coordinate is written as an EXIF rational plus a ref tag that carries its
                // hemisphere.
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, GpsFormatter.toExifRational(location.getLatitude()));
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, GpsFormatter.latitudeRef(location.getLatitude()));
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, GpsFormatter.toExifRational(location.getLongitude()));
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, GpsFormatter.longitudeRef(location.getLongitude()));
            }
            // Rewrites the file in place with the new tags.
            exif.saveAttributes();
        } catch (IOException e) {
            // On failure the stack trace is printed and the picture stays saved without these
            // tags.
            e.printStackTrace();
        }
    }
}
