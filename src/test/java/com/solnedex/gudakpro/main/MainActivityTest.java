/*
 * Drives MainActivity under Robolectric and checks what each camera-screen control leaves behind
 * in AppPreferences, the film repository, the saved picture files, the dialogs and the played
 * sounds. Each test sets its preferences first and then builds the activity with start(). Clicks
 * go through click(), which idles the main looper and then drains the activity's background
 * looper, so saving and image work finish before the assertions read the repository. Real sleeps
 * appear only where a film change does not run on these two loopers.
 */
package com.solnedex.gudakpro.main;

import static com.solnedex.gudakpro.main.AppPreferences.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.media.ExifInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;

import com.solnedex.gudakpro.R;
import com.solnedex.gudakpro.main.services.TaskService;
import com.solnedex.gudakpro.main.views.PictureCounterView;
import com.solnedex.gudakpro.media.FilmRepository;
import com.solnedex.gudakpro.media.MediaUtils;
import com.solnedex.gudakpro.media.SoundPlayer;
import com.solnedex.gudakpro.model.Film;
import com.solnedex.gudakpro.model.Picture;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The camera screen through MainActivity; frames come from the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String CAMERA = android.Manifest.permission.CAMERA;
    private Application app;
    private FilmRepository repo;
    private MainActivity activity;
    /**
     * Kept so a test can pause and resume the same activity; each start() call replaces it and the
     * activity field.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Runs before the preference and repository calls below.
        initialize(app);
        repo = getHelper();
        shadowOf(app).grantPermissions(CAMERA);
        // Each test begins with the manual wheel off, so a shutter press takes a shot without
        // winding; the wheel tests switch it back on.
        setManualWheelEnabled(false);
    }

    private void start() {
        // setup() takes the activity through create, start and resume, and idle(0) then runs what
        // those steps posted. Calling start() again builds a second activity and repoints the
        // fields, leaving the first one unfinished.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(0);
    }

    /**
     * Advances the paused main looper's clock by millis and runs every task due by then; 0 runs
     * only what is already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Makes a new film current by storing its creation millis as the current film id and sets the
     * shot count; call it before start() so the activity starts on that film.
     */
    private Film film(int count) {
        Film film = repo.createFilm();
        setCurrentFilmId(film.getCreationMillis());
        setCurrentCount(count);
        return film;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    private void settle() {
        idle(0);
        // Reads the activity's private backgroundHandler by reflection and runs everything queued
        // on its looper; the main looper goes first so a click's main-thread step has posted its
        // background work before that queue is drained.
        shadowOf(((Handler) ReflectionHelpers.getField(activity, "backgroundHandler")).getLooper()).idle();
    }

    private List<Picture> pictures() {
        // Always reads the film that is current at call time, so the result follows a film change.
        return repo.findPicturesByFilmId(getCurrentFilmId());
    }

    private boolean redAt(int x, int y) {
        // Decodes the newest picture's getName file and checks the pixel at (x, y) for strong red:
        // red above 150 and green below 100, so (200, 40, 40) counts and (200, 120, 40) does not.
        int pixel = MediaUtils.decodeFile(pictures().get(pictures().size() - 1).getName()).getPixel(x, y);
        return Color.red(pixel) > 150 && Color.green(pixel) < 100;
    }

    private int counter() {
        return ((PictureCounterView) activity.findViewById(R.id.counter)).getCurrentCounter();
    }

    private void swipe() {
        View wheel = activity.findViewById(R.id.wheel);
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            // One drag across the wheel: DOWN at x=300, MOVE at x=180 and UP at x=60, 20 ms apart
            // with y fixed at 10, a 240-pixel stroke to the left.
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, actions[i], 300 - 120 * i, 10, 0));
        }
        // Lets the wheel's animation and any posted steps finish.
        idle(1000);
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static View inDialog(int id) {
        return dialog().findViewById(id);
    }

    private int background() {
        return ((ColorDrawable) activity.findViewById(R.id.theme_frame).getBackground()).getColor();
    }

    private SoundPool sounds(int loaded) {
        // Reads SoundPlayer's private SoundPool, reports the given resource to it as loaded, and
        // clears the play record so wasResourcePlayed sees only plays made after this call.
        SoundPool pool = ReflectionHelpers.getField(SoundPlayer.getInstance(app), "soundPool");
        shadowOf(pool).notifyResourceLoaded(loaded, true);
        shadowOf(pool).clearPlayed();
        return pool;
    }

    @Test
    public void startShowsTheCurrentFilmAndStartsTaskService() {
        Film film = film(5);
        start();
        assertEquals(film.getCreationMillis(), getCurrentFilmId());
        // The counter shows the count that was stored before start.
        assertEquals(5, counter());
        // Starting the camera screen queues a TaskService start.
        assertEquals(TaskService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void shutterSavesBothFilesAndCountsTheShot() {
        start();
        SoundPool pool = sounds(R.raw.shutter_sound);
        click(R.id.shutter);
        assertEquals(1, pictures().size());
        Picture shot = pictures().get(0);
        assertNotNull(MediaUtils.decodeFile(shot.getName()));
        // Both files of the shot decode as images, and the film's summary holds the getFilePath
        // one.
        assertNotNull(MediaUtils.decodeFile(shot.getFilePath()));
        assertEquals(shot.getFilePath(), repo.findFilmById(getCurrentFilmId()).getSummary());
        assertEquals(1, counter());
        assertEquals(1, getCurrentCount());
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.shutter_sound));
    }

    @Test
    public void lastShotFinishesTheFilmAndANewOneLoadsAfterTheWait() throws Exception {
        // With 23 shots already counted, the next shot is the film's last.
        Film film = film(23);
        start();
        // Empties the queue of started services so the check below sees only a start caused by the
        // last shot.
        shadowOf(app).clearStartedServices();
        click(R.id.shutter);
        assertTrue(film.isFinished());
        assertTrue(film.getExpectedDate().getTime() > System.currentTimeMillis() + 259000000L);
        assertTrue(getNewFilmDate() > System.currentTimeMillis() + 3500000L);
        assertNotNull(shadowOf(app).getNextStartedService());
        // With the film finished and the new-film wait running, the shutter shows a dialog and
        // saves nothing.
        click(R.id.shutter);
        assertTrue(dialog().isShowing());
        assertEquals(1, pictures().size());
        // Moves the new-film date to 1 s ahead and runs TaskService directly, so the replacement
        // film comes from the service.
        setNewFilmDate(System.currentTimeMillis() + 1000);
        Robolectric.buildService(TaskService.class).create().startCommand(0, 1);
        // The film change does not happen on the loopers idled here, so this polls in real time:
        // at most 250 × 20 ms = 5 s, until the current film id differs from the finished film's.
        for (int i = 0; i < 250 && getCurrentFilmId().equals(film.getCreationMillis()); i++) {
            Thread.sleep(20);
            idle(0);
        }
        idle(0);
        assertFalse(repo.findFilmById(getCurrentFilmId()).isFinished());
        // The new film is open and the counter starts again at 0.
        assertEquals(0, counter());
    }

    @Test
    public void manualWheelMustBeWoundBetweenShots() {
        start();
        click(R.id.settings);
        // The wheel control in the settings dialog switches the manual wheel on, and the wheel
        // view becomes visible.
        inDialog(R.id.wheel).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wheel).getVisibility());
        idle(1000);
        assertEquals(0, activity.findViewById(R.id.wheel_image).getPaddingLeft());
        click(R.id.shutter);
        // The second press gives no second picture, because the wheel has not been wound since the
        // first.
        click(R.id.shutter);
        assertEquals(1, pictures().size());
        // Switching the wheel off again leaves the count and the counter at 1.
        inDialog(R.id.wheel).performClick();
        assertEquals(1, getCurrentCount());
        assertEquals(1, counter());
        inDialog(R.id.wheel).performClick();
        dialog().dismiss();
        // With the wheel back on, a shutter press and one swipe store one wheel step in
        // getManualWheelCounter while the count stays at 1.
        click(R.id.shutter);
        swipe();
        assertEquals(1, getManualWheelCounter());
        assertEquals(1, getCurrentCount());
        // A fresh activity picks up the stored wheel step, so one more swipe completes the advance
        // to 2.
        start();
        swipe();
        assertEquals(2, getCurrentCount());
        assertEquals(2, counter());
    }

    @Test
    public void flashFacingAndCameraCorrectionShapeThePicture() {
        setMirrorFeatureEnabled(true);
        start();
        SoundPool pool = sounds(R.raw.flash_sound);
        click(R.id.flash);
        assertEquals(activity.getText(R.string.flash_on), ((Button) activity.findViewById(R.id.flash)).getText());
        // Switches camera with the flash on, so the shot plays the flash sound.
        click(R.id.switch_camera);
        click(R.id.shutter);
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.flash_sound));
        // Stopping the film-load sound leaves a playing flash blocking the other sounds.
        SoundPlayer.getInstance(app).playFlash();
        SoundPlayer.getInstance(app).stopLoadFilm();
        shadowOf(pool).clearPlayed();
        SoundPlayer.getInstance(app).playShutter();
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.shutter_sound));
        SoundPlayer.getInstance(app).stopFlash();
        // The shot from the switched camera is red at (360, 160) and not at (120, 160).
        assertTrue(redAt(360, 160) && !redAt(120, 160));
        click(R.id.flash);
        assertEquals(activity.getText(R.string.flash_off), ((Button) activity.findViewById(R.id.flash)).getText());
        click(R.id.switch_camera);
        // Back on the first camera with the flash off, a back-camera correction of -90 gives a
        // shot that is red at (120, 480) and not at (120, 160).
        setBackCameraCorrection(-90);
        click(R.id.shutter);
        assertTrue(redAt(120, 480) && !redAt(120, 160));
    }

    @Test
    public void selfTimerShootsAfterTheCountdown() {
        start();
        // Clicked without settle() so the countdown dialog can be checked before any shot is
        // taken.
        activity.findViewById(R.id.timer).performClick();
        Dialog countdown = dialog();
        assertTrue(countdown.isShowing());
        assertEquals(0, pictures().size());
        // 6000 ms takes the main looper past the countdown; settle() then runs the background work
        // of the shot it triggers.
        idle(6000);
        settle();
        assertFalse(countdown.isShowing());
        assertEquals(1, pictures().size());
        assertEquals(1, counter());
    }

    @Test
    public void cameraGuideStoresItsTurnFoldedIntoTheSettingsAngles() {
        start();
        click(R.id.settings);
        inDialog(R.id.back_camera_adjustment).performClick();
        // settle() runs the background work that fills the guide's picture view before the dialog
        // is read.
        settle();
        Dialog guide = dialog();
        assertNotNull(((ImageView) guide.findViewById(R.id.picture)).getDrawable());
        // Preparing the guide saves no picture.
        assertEquals(0, pictures().size());
        guide.findViewById(R.id.rotate_left).performClick();
        guide.findViewById(R.id.done).performClick();
        assertEquals(-90, (int) getBackCameraCorrection());
        // Totals outside the spinner's angles are folded into them, so SETTINGS shows and keeps them
        click(R.id.settings);
        inDialog(R.id.back_camera_adjustment).performClick();
        settle();
        // Two more left turns total -90 + 2 × -90 = -270, which is stored as 90, the same angle
        // within 360 degrees.
        inDialog(R.id.rotate_left).performClick();
        inDialog(R.id.rotate_left).performClick();
        inDialog(R.id.done).performClick();
        assertEquals(90, (int) getBackCameraCorrection());
        click(R.id.settings);
        // Opening settings shows 90 selected and leaves the stored value at 90.
        assertEquals("90", ((Spinner) inDialog(R.id.back_camera_correction)).getSelectedItem());
        assertEquals(90, (int) getBackCameraCorrection());
    }

    @Test
    public void locationIsAskedWithTheCameraAndGoesIntoExif() throws Exception {
        String locationPermission = android.Manifest.permission.ACCESS_FINE_LOCATION;
        LocationManager manager = app.getSystemService(LocationManager.class);
        String gps = LocationManager.GPS_PROVIDER;
        Location fix = new Location(gps);
        fix.setLatitude(12.5);
        fix.setLongitude(-45.25);
        // GPS is on with a last known location of 12.5, -45.25, which the shots below must carry.
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(gps, true);
        shadowOf(manager).setLastKnownLocation(gps, fix);
        // Without the camera permission, start() asks for the camera and fine location in one
        // request.
        shadowOf(app).denyPermissions(CAMERA);
        start();
        ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{CAMERA, locationPermission}, ask.requestedPermissions);
        // Pauses before granting and resumes afterwards, the order in which Android delivers a
        // permission result to an activity.
        controller.pause();
        shadowOf(app).grantPermissions(ask.requestedPermissions);
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        controller.resume();
        click(R.id.shutter);
        float[] latLong = new float[2];
        // Both saved files carry the location in EXIF, within 1e-3 degrees.
        for (String path : new String[]{pictures().get(0).getName(), pictures().get(0).getFilePath()}) {
            assertTrue(new ExifInterface(path).getLatLong(latLong));
            assertEquals(12.5, latLong[0], 1e-3);
            assertEquals(-45.25, latLong[1], 1e-3);
        }
        // Once location is marked denied, the next shot's getFilePath file has no coordinates.
        setLocationDenied(true);
        click(R.id.shutter);
        assertFalse(new ExifInterface(pictures().get(1).getFilePath()).getLatLong(latLong));
        shadowOf(app).denyPermissions(CAMERA, locationPermission);
        // With location marked denied, a fresh start asks only for the camera, even though both
        // permissions are denied.
        start();
        assertArrayEquals(new String[]{CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void themeInfoSettingsGalleryButtonsAndCameraPermission() {
        setColorThemeIndex(2);
        start();
        // Theme index 2 gives the blue background.
        assertEquals(activity.getColor(R.color.blue), background());
        click(R.id.color_theme);
        inDialog(R.id.yellow).performClick();
        assertEquals(activity.getColor(R.color.yellow), background());
        click(R.id.info);
        assertNotNull(inDialog(R.id.version));
        click(R.id.settings);
        assertNotNull(inDialog(R.id.development_time));
        click(R.id.gallery);
        assertEquals(GalleryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Without the camera permission the activity requests it.
        shadowOf(app).denyPermissions(CAMERA);
        start();
        assertEquals(CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // When Android reports that a rationale should be shown, the next start shows
        // PermissionDialogFragment under the tag "permission".
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        start();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("permission") instanceof DialogHelper.PermissionDialogFragment);
    }

    @Test
    public void newFilmOnlyWithoutARunningWait() {
        start();
        // The first start creates a film and makes it current.
        Long first = getCurrentFilmId();
        assertNotNull(repo.findFilmById(first));
        // A new-film date 3600000 ms ahead means a wait is running, so the shutter opens a dialog
        // and saves nothing.
        setNewFilmDate(System.currentTimeMillis() + 3600000L);
        start();
        click(R.id.shutter);
        assertTrue(dialog().isShowing());
        assertEquals(0, pictures().size());
        // With the date just past, the next start opens a new film and the shot goes into it.
        setNewFilmDate(System.currentTimeMillis() - 1);
        start();
        click(R.id.shutter);
        assertNotEquals(first, getCurrentFilmId());
        assertEquals(1, pictures().size());
    }

    @Test
    public void wheelHalfStepsAndFullFilm() {
        setManualWheelEnabled(true);
        Film film = film(23);
        start();
        View digits = activity.findViewById(R.id.digits);
        int base = digits.getPaddingBottom();
        // Swiping before any shot leaves the digits where they were.
        swipe();
        assertEquals(base, digits.getPaddingBottom());
        click(R.id.shutter);
        // After a shot, one swipe raises the digits' bottom padding by a half step while the
        // counter still shows 23.
        swipe();
        int half = digits.getPaddingBottom() - base;
        assertTrue(half > 0);
        assertEquals(23, counter());
        // The second swipe completes the step: the padding reaches base + 2 × half, the count
        // reaches 24 and the film is finished.
        swipe();
        assertEquals(base + 2 * half, digits.getPaddingBottom());
        assertEquals(24, getCurrentCount());
        assertTrue(film.isFinished());
    }
}
