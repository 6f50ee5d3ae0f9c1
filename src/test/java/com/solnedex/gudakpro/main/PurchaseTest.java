/*
 * Exercises the express licence across GalleryActivity, MainActivity and the purchase listener
 * from MediaUtils: which controls open the buy dialog, what the store flow does when no answer
 * comes, and what a paid answer unlocks, including the removal of ads and a TaskService start. No
 * store ever pays; pay() calls the listener's onPurchaseFinished with an OK express answer, and
 * each helper idles the main looper so UI updates land before the checks. setUp clears the shared
 * BillingHelper so that each test's first activity sets up a new one. taskServiceStarted() drains
 * the service queue, so calls made before and after a purchase isolate the starts the purchase
 * caused.
 */
package com.solnedex.gudakpro.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.solnedex.gudakpro.R;
import com.solnedex.gudakpro.billing.BillingHelper;
import com.solnedex.gudakpro.main.pictures.FilmListFragment;
import com.solnedex.gudakpro.main.pictures.PictureListFragment;
import com.solnedex.gudakpro.main.services.TaskService;
import com.solnedex.gudakpro.media.GrantedAction;
import com.solnedex.gudakpro.media.MediaUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The express licence: purchase dialog and store flow, a paid answer given by the test itself,
 * the gates it opens, and the ads it removes.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppPreferences.initialize(app);
        // Drops the shared BillingHelper so the next activity started sets up a fresh one.
        AppPreferences.manager = null;
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** The only paid answer anywhere: the test's own call. */
    private static void pay(BillingHelper.CameraController listener) {
        // Answers RESPONSE_OK for the "express" purchase, then idles the main looper so the UI
        // changes the listener posts are run.
        listener.onPurchaseFinished(new BillingHelper.Result(BillingHelper.RESPONSE_OK, "ok"), new BillingHelper.Purchase("express"));
        ShadowLooper.idleMainLooper();
    }

    private static <T extends Activity> T start(Class<T> type) {
        T activity = Robolectric.buildActivity(type).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View inDialog(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    /**
     * Drains the queue of started services and reports whether any of them was TaskService;
     * because it empties the queue, a call before a purchase discards earlier starts and the call
     * after sees only new ones.
     */
    private boolean taskServiceStarted() {
        Intent service;
        boolean started = false;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            started |= TaskService.class.getName().equals(service.getComponent().getClassName());
        }
        return started;
    }

    @Test
    public void buyRunsTheStoreFlowWhichAnswersUnpaid() {
        GalleryActivity gallery = start(GalleryActivity.class);
        // Starting the gallery leaves the shared BillingHelper ready.
        assertTrue(AppPreferences.manager.serviceReady);
        // A store that has not answered yet.
        AppPreferences.manager = new BillingHelper(gallery);
        click(gallery.findViewById(R.id.import_button));
        assertEquals(gallery.getString(R.string.buy), ((TextView) inDialog(R.id.buy)).getText().toString());
        // Buying before the store is ready only shows a toast, and the attempt leaves the new
        // helper ready.
        click(inDialog(R.id.buy));
        assertEquals(gallery.getString(R.string.service_is_not_ready_yet), ShadowToast.getTextOfLatestToast());
        assertTrue(AppPreferences.manager.serviceReady);

        // Clears toasts and logs so the checks below see only the second attempt.
        ShadowToast.reset();
        ShadowLog.clear();
        click(gallery.findViewById(R.id.import_button));
        click(inDialog(R.id.buy));
        assertNull(ShadowToast.getTextOfLatestToast());
        // The second buy is passed to the store, as the first BillingHelper log line shows, with
        // no toast; no answer comes, so there is no licence and the express and banner views stay
        // visible.
        assertTrue(ShadowLog.getLogsForTag("BillingHelper").get(0).msg.startsWith("Purchase of express asked by GalleryActivity"));
        assertFalse(AppPreferences.hasExpressLicense());
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.express).getVisibility());
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.banner).getVisibility());
        // Import stays closed: the purchase dialog comes again.
        Dialog shown = ShadowDialog.getLatestDialog();
        click(gallery.findViewById(R.id.import_button));
        assertTrue(ShadowDialog.getLatestDialog() != shown);
        assertNotNull(inDialog(R.id.buy));
        // Nothing is started while import stays closed.
        assertNull(shadowOf(gallery).getNextStartedActivity());
    }

    @Test
    public void paidAnswerStoresLicenceAndUpdatesFilmList() {
        GalleryActivity gallery = start(GalleryActivity.class);
        // Discards the service starts from opening the gallery.
        taskServiceStarted();
        pay(gallery.getController());
        assertTrue(AppPreferences.hasExpressLicense());
        // The licence hides the express view, removes the banner and starts TaskService.
        assertEquals(View.INVISIBLE, gallery.findViewById(R.id.express).getVisibility());
        assertEquals(View.GONE, gallery.findViewById(R.id.banner).getVisibility());
        assertTrue(taskServiceStarted());
        // Import is open: the picker starts, no purchase dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        click(gallery.findViewById(R.id.import_button));
        assertEquals(Intent.ACTION_PICK, shadowOf(gallery).getNextStartedActivityForResult().intent.getAction());
        assertTrue(ShadowDialog.getLatestDialog() == before);
    }

    @Test
    public void bannerAndInterstitialOnlyWithoutLicence() {
        GalleryActivity gallery = start(GalleryActivity.class);
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.banner).getVisibility());
        // Without a licence the banner shows and an interstitial is loaded at start.
        assertTrue(gallery.interstitialAd.isLoaded());
        // Back with the ad loaded leaves it no longer loaded and starts MainActivity, and
        // afterwards isAdTimeElapsed is false.
        gallery.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertFalse(gallery.interstitialAd.isLoaded());
        assertEquals(MainActivity.class.getName(), shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
        assertFalse(AppPreferences.isAdTimeElapsed());

        // Too soon for the next ad: back just closes the gallery.
        GalleryActivity again = start(GalleryActivity.class);
        click(again.findViewById(R.id.back));
        assertTrue(again.isFinishing());
        assertTrue(again.interstitialAd.isLoaded());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void adsFeatureOffOrLicenceBoughtShowNoAds() {
        // With the ads feature off, there is no banner and no loaded interstitial, even without a
        // licence.
        AppPreferences.setFeatureEnabled(false);
        GalleryActivity off = start(GalleryActivity.class);
        assertEquals(View.GONE, off.findViewById(R.id.banner).getVisibility());
        assertFalse(off.interstitialAd.isLoaded());

        AppPreferences.setFeatureEnabled(true);
        GalleryActivity gallery = start(GalleryActivity.class);
        assertTrue(gallery.interstitialAd.isLoaded());
        // Paying once the interstitial is loaded makes back just finish the gallery with nothing
        // started.
        pay(gallery.getController());
        click(gallery.findViewById(R.id.back));
        assertTrue(gallery.isFinishing());
        assertNull(shadowOf(gallery).getNextStartedActivity());
        // A gallery opened with the licence loads no ads.
        GalleryActivity licensed = start(GalleryActivity.class);
        assertEquals(View.GONE, licensed.findViewById(R.id.banner).getVisibility());
        assertFalse(licensed.interstitialAd.isLoaded());
    }

    @Test
    public void cameraScreenGatesFollowTheLicence() {
        MainActivity camera = start(MainActivity.class);
        // Without a licence, the green theme, info's express row and auto-save each open the buy
        // dialog and leave their preference unchanged.
        click(camera.findViewById(R.id.color_theme));
        Dialog themes = ShadowDialog.getLatestDialog();
        click(themes.findViewById(R.id.green));
        assertNotNull(inDialog(R.id.buy));
        assertEquals(0, AppPreferences.getColorThemeIndex());
        click(camera.findViewById(R.id.info));
        click(inDialog(R.id.express));
        assertNotNull(inDialog(R.id.buy));
        click(camera.findViewById(R.id.settings));
        click(inDialog(R.id.auto_save));
        assertNotNull(inDialog(R.id.buy));
        assertFalse(AppPreferences.isAutoSavePhotos());
        assertFalse(AppPreferences.hasExpressLicense());

        // Empties the service queue so the check after paying sees the start the purchase causes.
        taskServiceStarted();
        pay(camera.getController());
        assertTrue(AppPreferences.hasExpressLicense());
        assertTrue(taskServiceStarted());
        // The themes dialog opened before paying is reused, and green now applies as index 1.
        click(themes.findViewById(R.id.green));
        assertEquals(1, AppPreferences.getColorThemeIndex());
        click(camera.findViewById(R.id.info));
        assertEquals(View.GONE, inDialog(R.id.express).getVisibility());
        click(camera.findViewById(R.id.settings));
        Dialog settings = ShadowDialog.getLatestDialog();
        View autoSave = inDialog(R.id.auto_save);
        // Auto-save now toggles in place: no new dialog appears, and the stored setting matches
        // the checkbox.
        click(autoSave);
        assertTrue(ShadowDialog.getLatestDialog() == settings);
        assertEquals(((android.widget.CheckBox) autoSave).isChecked(), AppPreferences.isAutoSavePhotos());
    }

    @Test
    public void originalProcessedToggleNeedsLicence() {
        GalleryActivity gallery = start(GalleryActivity.class);
        FilmListFragment list = (FilmListFragment) gallery.getSupportFragmentManager().findFragmentById(R.id.container);
        // Opens a picture list directly, then idles so the fragment's view with the state label is
        // created.
        list.showFragment(PictureListFragment.newInstance(5L, 5L, null, false), true);
        ShadowLooper.idleMainLooper();
        TextView state = (TextView) gallery.findViewById(R.id.state);
        assertEquals(gallery.getString(R.string.show_original), state.getText().toString());
        // Without a licence, tapping the label opens a dialog holding tell_fiend and the label
        // keeps its text.
        click(state);
        assertNotNull(inDialog(R.id.tell_fiend));
        assertEquals(gallery.getString(R.string.show_original), state.getText().toString());

        // With the picture list shown, the activity's own listener takes the paid answer.
        pay(gallery.getController());
        // After the paid answer the same label switches to show_processed.
        click(state);
        assertEquals(gallery.getString(R.string.show_processed), state.getText().toString());
    }

    @Test
    public void onlyPaidExpressAnswerGrantsLicence() {
        // One-element array so the anonymous class can count its runs.
        final int[] runs = {0};
        BillingHelper.CameraController listener = MediaUtils.createPurchaseListener(app, new GrantedAction() {
            @Override
            public void run() {
                runs[0]++;
            }
        });
        // Three answers that must not count: a non-OK response, an OK one with no purchase, and an
        // OK one for a purchase other than express.
        listener.onPurchaseFinished(new BillingHelper.Result(BillingHelper.RESPONSE_ITEM_UNAVAILABLE, "no"), new BillingHelper.Purchase("express"));
        listener.onPurchaseFinished(new BillingHelper.Result(BillingHelper.RESPONSE_OK, "ok"), null);
        listener.onPurchaseFinished(new BillingHelper.Result(BillingHelper.RESPONSE_OK, "ok"), new BillingHelper.Purchase("other"));
        assertEquals(0, runs[0]);
        assertFalse(AppPreferences.hasExpressLicense());
        // Only the OK express answer runs the action, exactly once, and stores the licence.
        pay(listener);
        assertEquals(1, runs[0]);
        assertTrue(AppPreferences.hasExpressLicense());
    }
}
