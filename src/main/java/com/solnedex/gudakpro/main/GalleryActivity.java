package com.solnedex.gudakpro.main;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.solnedex.gudakpro.R;
import com.solnedex.gudakpro.billing.BillingHelper;
import com.solnedex.gudakpro.main.pictures.FilmListFragment;
import com.solnedex.gudakpro.media.FilmRepository;
import com.solnedex.gudakpro.media.GrantedAction;

/**
 * Hosts the gallery screens, starting with the film list, in one container. Holds the gallery's
 * own repository, a background handler for picture work and the interstitial ad shown on leaving.
 */
public class GalleryActivity extends LocationActivity {

    public FilmRepository dataManager;
    public InterstitialAd interstitialAd;

    private GrantedAction backListener;
    private GrantedAction refreshListener;
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        // A repository of the gallery's own, apart from AppPreferences' one; onDestroy closes it.
        dataManager = new FilmRepository(getApplicationContext());

        // Always created so interstitialAd is never null, but loaded only while ads are on and no
        // express licence is held.
        interstitialAd = new InterstitialAd(this);
        if (AppPreferences.isFeatureEnabled() && !AppPreferences.hasExpressLicense()) {
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }

        // After recreation the fragment manager restores the shown screen; adding the list again
        // would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new FilmListFragment())
                    .commit();
        }
    }

    /**
     * A handler on a worker thread, started on first use and stopped with the activity.
     */
    public Handler getBackgroundHandler() {
        // The lazy start has no locking, so calls must come from one thread.
        if (backgroundHandler == null) {
            backgroundThread = new HandlerThread("gallery-background");
            backgroundThread.start();
            backgroundHandler = new Handler(backgroundThread.getLooper());
        }
        return backgroundHandler;
    }

    /**
     * While set, a back press runs this action instead of the default back handling.
     */
    public void setBackListener(GrantedAction listener) {
        backListener = listener;
    }

    /**
     * Run when the activity receives a new intent.
     */
    public void setRefreshListener(GrantedAction listener) {
        refreshListener = listener;
    }

    @Override
    public void onBackPressed() {
        if (backListener != null) {
            backListener.run();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent then returns the new intent when the refresh listener reads it.
        setIntent(intent);
        if (refreshListener != null) {
            refreshListener.run();
        }
    }

    /**
     * While the film list shows, a purchase made here also updates the list through its own
     * listener.
     */
    @Override
    public BillingHelper.CameraController getController() {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.container);
        if (shown instanceof FilmListFragment) {
            // The store listener of the list fragment replaces the default one, so the list sees
            // the purchase.
            return ((FilmListFragment) shown).store;
        }
        return super.getController();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (backgroundThread != null) {
            // quitSafely, from API 18, lets queued work finish; quit drops it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                backgroundThread.quitSafely();
            } else {
                backgroundThread.quit();
            }
            backgroundThread = null;
            backgroundHandler = null;
        }
        // dataManager must not be used after this.
        dataManager.close();
    }
}
