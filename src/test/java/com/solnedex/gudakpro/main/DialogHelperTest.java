/*
 * Drives DialogHelper's dialogs inside real activities under Robolectric. Each test opens a dialog
 * by clicking an activity button or calling a DialogHelper method, then presses controls and runs
 * the main looper. It then checks stored AppPreferences values, started intents, toasts and logs.
 * The private helpers at the end handle looper idling, fetching the latest dialog, clicking by id
 * and faking handlers for view intents. Before each test, setUp re-initializes preferences with
 * the application, sets the statically imported manager to null and grants camera permission.
 */
package com.solnedex.gudakpro.main;

import static android.Manifest.permission.CAMERA;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static com.solnedex.gudakpro.main.AppPreferences.*;
import static com.solnedex.gudakpro.main.DialogHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.pm.*;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.widget.*;

import com.solnedex.gudakpro.R;
import com.solnedex.gudakpro.billing.BillingHelper;
import com.solnedex.gudakpro.media.GrantedAction;

import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.TimeUnit;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** Opens each DialogHelper dialog as its caller does and reads back what its controls did. */
@RunWith(RobolectricTestRunner.class)
public class DialogHelperTest {
    /**
     * Settings check boxes, in the same order as the getters in flags(), so index i in one matches
     * index i in the other.
     */
    private static final int[] BOXES = {R.id.location, R.id.invert, R.id.date_stamp_enabled, R.id.date_stamp_movable,
            R.id.date_leading_zeros, R.id.effect_lightleak, R.id.effect_3d, R.id.high_res, R.id.torch_flash, R.id.wheel};
    /**
     * Settings spinners, in the same order as the chosen positions and the expected preference
     * values in the first test.
     */
    private static final int[] SPINNERS = {R.id.development_time, R.id.date_stamp_format, R.id.filter_theme,
            R.id.front_camera_correction, R.id.back_camera_correction, R.id.date_stamp_year};
    /**
     * Standard AlertDialog ids for the positive button, the negative button and the message text.
     */
    private static final int OK = android.R.id.button1, NO = android.R.id.button2, MSG = android.R.id.message;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        initialize(app);
        manager = null;
        shadowOf(app).grantPermissions(CAMERA);
    }

    @Test
    public void settingsStoreEveryChoiceAndShowItAgain() {
        // The wheel starts off, so clicking its box turns it on and the wheel control on the main
        // screen becomes visible.
        setManualWheelEnabled(false);
        // Flags are read before any click, because each box click must invert its flag.
        boolean[] before = flags();
        MainActivity act = main();
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // Positions for SPINNERS in order; after storing, the test expects 3600 s delay, "dd MM
        // yy", theme 1, front correction 90, back -90 and last year.
        int[] chosen = {1, 2, 1, 1, 3, 1};
        AlertDialog d = open(act, R.id.settings);
        for (int i = 0; i < SPINNERS.length; i++) {
            ((Spinner) d.findViewById(SPINNERS[i])).setSelection(chosen[i]);
        }
        for (int id : BOXES) {
            d.findViewById(id).performClick();
        }
        // Spinner selection listeners run from posted callbacks, so the looper must run before the
        // stored values are read.
        idle(0);
        assertArrayEquals(new Object[]{3600L, "dd MM yy", 1, 90, -90, year - 1}, new Object[]{getExpressDevelopmentDelay(),
                getDateStampFormat(), getFilterThemeId(), getFrontCameraCorrection(), getBackCameraCorrection(), getDateStampYear()});
        assertEquals(VISIBLE, act.findViewById(R.id.wheel).getVisibility());
        d.dismiss();
        // A freshly built dialog must show the stored choices, which proves they were read back
        // from preferences.
        d = open(act, R.id.settings);
        for (int i = 0; i < SPINNERS.length; i++) {
            assertEquals(chosen[i], ((Spinner) d.findViewById(SPINNERS[i])).getSelectedItemPosition());
        }
        for (int i = 0; i < BOXES.length; i++) {
            assertEquals(!before[i], flags()[i]);
            assertEquals(!before[i], ((CheckBox) d.findViewById(BOXES[i])).isChecked());
        }
        // From MainActivity a camera adjustment row closes settings and opens that camera's rotation guide.
        click(d, R.id.back_camera_adjustment);
        assertFalse(d.isShowing());
        assertEquals(str(R.string.back_camera_adjustment), text(shown(), R.id.title));
    }

    @Test
    public void feedbackFacesOpenStorePageOrEmailWithDatabase() throws Exception {
        MainActivity act = main();
        String details = "details?id=" + app.getPackageName();
        // happy_1 and happy_2 lead to the store page, happy_3 leads to an email and happy_4's no
        // starts nothing.
        AlertDialog d = feedback(act, R.id.happy_1);
        assertEquals(str(R.string.happy_feedback_text), text(d, R.id.title));
        click(d, R.id.yes);
        // With activity checks off, Robolectric records the market intent even though no handler
        // exists.
        assertEquals(Uri.parse("market://" + details), next().getData());
        // No store app: the web page opens instead.
        shadowOf(app).checkActivities(true);
        // Only the web page has a handler, so with checks on the test expects the web Uri to be
        // started instead of the market one.
        Uri web = resolvable(Uri.parse("http://play.google.com/store/apps/" + details), null);
        click(feedback(act, R.id.happy_2), R.id.yes);
        assertEquals(web, next().getData());
        // Checks go off again so that later intents are recorded without any registered handler.
        shadowOf(app).checkActivities(false);
        d = feedback(act, R.id.happy_3);
        click(d, R.id.yes);
        // The email is wrapped in a chooser; inner asserts ACTION_CHOOSER and returns the wrapped
        // intent.
        Intent email = inner(next());
        assertEquals("message/rfc822", email.getType());
        assertEquals(str(R.string.kudak_email), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(str(R.string.contact_us_email_title) + " v. " + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName,
                email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).startsWith("Debug-information:"));
        // The attachment's last path segment names a file in the cache dir, and finding the
        // current film id in that file shows the database was exported.
        String export = ((Uri) email.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment();
        assertTrue(new String(Files.readAllBytes(app.getCacheDir().toPath().resolve(export)), "UTF-8").contains(getCurrentFilmId().toString()));
        click(feedback(act, R.id.happy_4), R.id.no);
        // Declining queues no activity, so next() returns null.
        assertNull(next());
    }

    @Test
    public void infoPopupSharesBuysAndOpensInstagram() {
        MainActivity act = main();
        AlertDialog d = open(act, R.id.info);
        assertEquals("2.10.1", text(d, R.id.version));
        // Without a licence the default logo shows and the premium one is hidden.
        assertArrayEquals(new int[]{VISIBLE, GONE}, visibility(d, R.id.kudak_logo, R.id.premium_logo));
        click(d, R.id.tell_fiend);
        assertTrue(inner(next()).getStringExtra(Intent.EXTRA_TEXT).startsWith(str(R.string.tell_friend_text)
                + " http://play.google.com/store/apps/details?id=" + app.getPackageName()));
        // Sharing must also write an "invite event" entry as the first log under the Answers tag.
        assertEquals("invite event", ShadowLog.getLogsForTag("Answers").get(0).msg);
        // The express button opens the purchase dialog, and its buy button must leave it closed.
        d = click(open(act, R.id.info), R.id.express);
        assertFalse(click(d, R.id.buy).isShowing());
        click(open(act, R.id.info), R.id.feedback);
        assertEquals(str(R.string.unhappy_feedback_text), text(shown(), R.id.title));
        // Instagram: the app, else a browser, else a toast.
        click(open(act, R.id.info), R.id.instagram);
        // With no handler for either Instagram Uri, the no_browser toast appears.
        assertEquals(str(R.string.no_browser), ShadowToast.getTextOfLatestToast());
        Uri browser = resolvable(Uri.parse("http://instagram.com/sample_studio"), null);
        click(open(act, R.id.info), R.id.instagram);
        assertEquals(browser, next().getData());
        // Once the app Uri resolves for that package, the started intent is restricted to it
        // rather than a browser.
        resolvable(Uri.parse("http://instagram.com/_u/sample_studio"), "com.instagram.android");
        click(open(act, R.id.info), R.id.instagram);
        assertEquals("com.instagram.android", next().getPackage());
    }

    @Test
    public void colourThemesAndAutoSaveNeedLicence() {
        // Colour theme index 3 is expected to paint the theme frame purple.
        setColorThemeIndex(3);
        MainActivity act = main();
        theme(act, R.color.purple);
        AlertDialog d = open(act, R.id.color_theme);
        // Unlicensed, green keeps the picker open and puts the purchase dialog on top, while
        // yellow applies and closes the picker.
        click(d, R.id.green);
        assertTrue(d.isShowing());
        assertNotNull(shown().findViewById(R.id.buy));
        click(d, R.id.yellow);
        assertFalse(d.isShowing());
        theme(act, R.color.yellow);
        // Unlicensed, auto-save closes settings for the purchase dialog.
        click(d = open(act, R.id.settings), R.id.auto_save);
        assertFalse(d.isShowing() || isAutoSavePhotos());
        assertNotNull(shown().findViewById(R.id.buy));
        // Feeds a successful express purchase to the activity's purchase listener; after it, blue
        // applies and the licensed checks follow.
        act.getController().onPurchaseFinished(new BillingHelper.Result(BillingHelper.RESPONSE_OK, "ok"), new BillingHelper.Purchase("express"));
        click(open(act, R.id.color_theme), R.id.blue);
        theme(act, R.color.blue);
        click(d = open(act, R.id.settings), R.id.auto_save);
        // Licensed, the auto-save click leaves settings open instead of switching to the purchase
        // dialog.
        assertTrue(d.isShowing() && !isAutoSavePhotos());
        // A licence hides the express button and the default logo and shows the premium logo.
        assertArrayEquals(new int[]{GONE, VISIBLE, GONE}, visibility(open(act, R.id.info), R.id.express, R.id.premium_logo, R.id.kudak_logo));
    }

    @Test
    public void noFilmCountdownAndTimerCountdown() throws Exception {
        setManualWheelEnabled(false);
        // A new-film date one hour ahead makes the shutter open the countdown dialog instead of
        // shooting.
        setNewFilmDate(System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1));
        MainActivity act = main();
        AlertDialog d = open(act, R.id.shutter);
        // The regex accepts 01:00:00 or 00:59:5x, since a few seconds may pass before the text is
        // read.
        assertTrue(text(d, R.id.message).matches(str(R.string.new_film_availible_in) + " 0(1:00:00|0:59:5\\d) " + str(R.string.left)));
        // With the date cleared, the dialog's button must close it and leave a current film
        // behind.
        clearNewFilmDate();
        click(d, R.id.button);
        assertFalse(d.isShowing());
        long filmId = getCurrentFilmId();
        assertNotEquals(0L, filmId);
        int[] done = {0};
        // A 2 s deadline: idle(3) moves the looper clock past it, so the callback runs exactly
        // once and the dialog closes.
        showNoFilmDialog(act, new Date(System.currentTimeMillis() + 2000), () -> done[0]++);
        idle(3);
        assertTrue(done[0] == 1 && !shown().isShowing());
        // The timer counts 5 s (its fading digits run Robolectric's clock), then shoots.
        d = open(act, R.id.timer);
        // Six seconds cover the five-second timer, after which one shot is counted.
        idle(6);
        assertFalse(d.isShowing());
        assertEquals(1, getCurrentCount());
        // The picture record appears off the main looper, so this polls up to 100 × 50 ms (about 5
        // s) before checking the count.
        for (int i = 0; i < 100 && getHelper().findPicturesByFilmId(filmId).isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(1, getHelper().findPicturesByFilmId(filmId).size());
    }

    @Test
    public void messageConfirmUrlFollowAndInviteDialogs() {
        MainActivity act = main();
        // One-element arrays let the lambdas change the counters.
        int[] ok = {0}, cancel = {0};
        GrantedAction onOk = () -> ok[0]++, onCancel = () -> cancel[0]++;
        showMessageDialog(act, R.string.settings, R.string.no_film);
        assertEquals(str(R.string.no_film), text(shown(), MSG));
        showMessageDialogWithCallback(act, R.string.settings, "Saved", R.string.ok, onOk);
        // Back does not close the callback dialog; only its button does.
        shown().onBackPressed();
        assertTrue(shown().isShowing());
        click(shown(), OK);
        showConfirmDialogWithButton(act, onOk, onCancel, R.string.redevelop, R.string.redevelop_confirm_message, R.string.redevelop);
        assertEquals(str(R.string.redevelop), text(shown(), OK));
        click(shown(), NO);
        showRemoveFilmDialog(act, onOk, null);
        assertEquals(str(R.string.yes) + str(R.string.remove_film), text(shown(), OK) + text(shown(), MSG));
        click(shown(), NO);
        showRemovePictureDialog(act, onOk, null);
        assertEquals(str(R.string.remove_picture), text(shown(), MSG));
        click(shown(), OK);
        // ok counts the callback dialog's OK and the remove-picture OK (2); cancel counts only the
        // confirm dialog's NO (1), since remove-film was given a null cancel action.
        assertArrayEquals(new int[]{2, 1}, new int[]{ok[0], cancel[0]});
        // The array holds the title, the message and the URL the OK button opens.
        showUrlDialog(act, new String[]{"News", "Read it", "http://example.com/news"});
        assertEquals("Read it", text(shown(), MSG));
        click(shown(), OK);
        assertEquals(Uri.parse("http://example.com/news"), next().getData());
        showFollowInstagramDialog(act, 1);
        assertEquals(str(R.string.follow_us_on_instagram) + "?", text(shown(), R.id.message));
        click(shown(), R.id.follow);
        // No handler is registered for Instagram here, so following falls back to the no_browser
        // toast.
        assertEquals(str(R.string.no_browser), ShadowToast.getTextOfLatestToast());
        showInviteDialog(act);
        click(shown(), R.id.tell_fiend);
        assertEquals("text/plain", inner(next()).getType());
    }

    @Test
    public void cameraPermissionRationaleAsksAgainOrExplains() {
        // Denied permission with a rationale flag makes MainActivity show its explanation dialog
        // at startup.
        shadowOf(app).denyPermissions(CAMERA);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(str(R.string.camera_permission_confirmation), text(shown(), MSG));
        // OK asks for camera permission again through the activity.
        click(shown(), OK);
        assertEquals(CAMERA, shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
        // After a pause and resume the test expects the rationale again, and NO gives the
        // not-granted toast.
        controller.pause().resume();
        click(shown(), NO);
        assertEquals(str(R.string.camera_permission_not_granted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void filmListSettingsHideCameraRowsAndTellOnlyNewDelays() {
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        // In the gallery, the express button opens settings with both camera adjustment rows
        // hidden.
        assertArrayEquals(new int[]{GONE, GONE}, visibility(open(gallery, R.id.express), R.id.front_camera_adjustment, R.id.back_camera_adjustment));
        shown().dismiss();
        int[] changed = {0};
        // Three days (default) kept, one hour chosen, one hour kept.
        for (int choice : new int[]{4, 1, 1}) {
            // Each round builds a new settings dialog with the counting callback; only the
            // one-hour choice differs from the stored delay, so the count ends at 1.
            showSettingsDialog(gallery, () -> changed[0]++, null);
            ((Spinner) shown().findViewById(R.id.development_time)).setSelection(choice);
            idle(0);
            shown().dismiss();
            idle(0);
        }
        assertEquals(1, changed[0]);
    }

    private static void idle(int seconds) {
        // Advances Robolectric's main-looper clock by the given seconds and runs every task that
        // becomes due; 0 runs only the tasks already due.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    private static MainActivity main() {
        // setup() runs create, start and resume; idle then runs the tasks those steps posted.
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
        return act;
    }

    private static AlertDialog open(Activity act, int button) {
        act.findViewById(button).performClick();
        return shown();
    }

    /**
     * Idles first so that dialogs opened from posted tasks exist; returns the most recently
     * created dialog, even if it has already been dismissed.
     */
    private static AlertDialog shown() {
        idle(0);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static AlertDialog feedback(MainActivity act, int face) {
        // Opens the feedback dialog, clicks a face and returns the dialog that face opens.
        showFeedbackDialog(act, getHelper());
        return click(shown(), face);
    }

    private static AlertDialog click(AlertDialog d, int id) {
        d.findViewById(id).performClick();
        return shown();
    }

    private static String text(AlertDialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * Overwrites the ids with visibilities in place, which is harmless because each call passes a
     * fresh varargs array.
     */
    private static int[] visibility(AlertDialog d, int... ids) {
        for (int i = 0; i < ids.length; i++) {
            ids[i] = d.findViewById(ids[i]).getVisibility();
        }
        return ids;
    }

    /**
     * Same order as BOXES; must change in step with it.
     */
    private static boolean[] flags() {
        return new boolean[]{isLocationDenied(), getMirrorFeatureEnabled(), isTimeStampActive(), getDateStampAtBottom(),
                getDateShowLeadingZero(), getLightLeakEnabled(), get3dEffectEnabled(), getUseHighResolution(), getTorchFlash(),
                getManualWheelEnabled()};
    }

    private String str(int id) {
        return app.getString(id);
    }

    private Intent next() {
        // Removes and returns the next started intent, or null when there is none.
        return shadowOf(app).getNextStartedActivity();
    }

    private static Intent inner(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private Uri resolvable(Uri page, String packageName) {
        // A fake ResolveInfo makes the package manager report a handler for ACTION_VIEW on the
        // page, limited to packageName when it is not null.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "viewer";
        info.activityInfo.name = "viewer.View";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, page).setPackage(packageName), info);
        return page;
    }

    private void theme(MainActivity act, int color) {
        // Compares the theme frame's background colour with the resource colour.
        assertEquals(ContextCompat.getColor(app, color), ((ColorDrawable) act.findViewById(R.id.theme_frame).getBackground()).getColor());
    }
}
