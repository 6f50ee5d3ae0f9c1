/*
 * Keeps every app setting in one private SharedPreferences file behind static getters and setters,
 * so any screen or service can read the same values without holding an instance. initialize stores
 * the preferences and creates the shared FilmRepository, both on the application context; until it
 * runs, preferences is null and every accessor throws NullPointerException. Each getter supplies
 * its own default for a key never written, and each setter writes one key through edit().apply().
 * Several keys work as pairs: the new-film date gates whether a current film id is used, and the
 * wheel-ready flag gates shooting while the wheel is on.
 */
package com.solnedex.gudakpro.main;

import android.content.Context;
import android.content.SharedPreferences;

import com.solnedex.gudakpro.billing.BillingHelper;
import com.solnedex.gudakpro.media.FilmRepository;

import java.util.concurrent.TimeUnit;

/**
 * App-wide settings kept in SharedPreferences. initialize(Context) must run first; it also opens
 * the app-wide FilmRepository returned by getHelper().
 */
public class AppPreferences {

    /**
     * Development delays in seconds: instant, one hour, one day, two days, three days.
     */
    public static final Long[] delayValues = {0L, 3600L, 86400L, 172800L, 259200L};
    /**
     * These are date patterns, and the date-stamp setting stores the chosen pattern string itself
     * rather than its index. Reordering this array therefore changes only the default, which is
     * element 0.
     */
    public static final String[] dateFormats = {"yy MM dd", "MM dd yy", "dd MM yy"};
    /**
     * Filter themes by id: 0 classic overlay with random light leaks, 1 LUT, 2 warm tint.
     */
    public static final String[] filterNames = {"Classic", "LUT", "Warm"};
    /**
     * -90 stands for a quarter turn the other way; MainActivity.cameraCorrection normalises it to
     * 270 with (-90 % 360 + 360) % 360.
     */
    public static final int[] rotationAngles = {0, 90, 180, -90};

    /**
     * Minimum time between two interstitial ads.
     */
    private static final long AD_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(3);

    /**
     * Every setting lives in this one file, so renaming it makes all getters fall back to their
     * defaults.
     */
    private static final String PREFERENCES_NAME = "app_preferences";
    /**
     * The key strings, not the constant names, are what is persisted; changing a string resets
     * that one setting to its default for existing data.
     */
    private static final String KEY_EXPRESS_LICENSE = "express_license";
    private static final String KEY_FEATURE_ENABLED = "ads_feature_enabled";
    private static final String KEY_NEXT_AD_TIME = "next_ad_time";
    private static final String KEY_CURRENT_URL = "current_url";
    private static final String KEY_NEW_FILM_DATE = "new_film_date";
    private static final String KEY_CURRENT_FILM_ID = "current_film_id";
    private static final String KEY_DEVELOPMENT_DELAY = "express_development_delay";
    private static final String KEY_FRONT_CAMERA_CORRECTION = "front_camera_correction";
    private static final String KEY_BACK_CAMERA_CORRECTION = "back_camera_correction";
    private static final String KEY_DATE_STAMP_FORMAT = "date_stamp_format";
    private static final String KEY_DATE_STAMP_YEAR = "date_stamp_year";
    private static final String KEY_FILTER_THEME_ID = "filter_theme_id";
    private static final String KEY_AUTO_SAVE = "auto_save_photos";
    private static final String KEY_WHEEL_ENABLED = "manual_wheel_enabled";
    private static final String KEY_WHEEL_COUNTER = "manual_wheel_counter";
    private static final String KEY_WHEEL_READY = "manual_wheel_ready";
    private static final String KEY_CURRENT_COUNT = "current_count";
    private static final String KEY_LOCATION_DENIED = "location_denied";
    private static final String KEY_MIRROR = "mirror_feature_enabled";
    private static final String KEY_TIME_STAMP = "time_stamp_active";
    private static final String KEY_DATE_AT_BOTTOM = "date_stamp_at_bottom";
    private static final String KEY_LEADING_ZERO = "date_show_leading_zero";
    private static final String KEY_LIGHT_LEAK = "light_leak_enabled";
    private static final String KEY_3D_EFFECT = "effect_3d_enabled";
    private static final String KEY_HIGH_RESOLUTION = "use_high_resolution";
    private static final String KEY_TORCH_FLASH = "torch_flash";
    private static final String KEY_COLOR_THEME = "color_theme_index";

    /**
     * LocationActivity.onCreate creates this store helper and calls refresh on it only while it is
     * still null, so it is shared by all activities.
     */
    public static BillingHelper manager;

    /**
     * Null until initialize runs.
     */
    private static SharedPreferences preferences;
    /**
     * LocationActivity uses a null result from getHelper() as its signal to call initialize.
     */
    private static FilmRepository helper;

    public static void initialize(Context context) {
        // The application context is taken even when an Activity is passed, so these statics do
        // not hold on to a screen.
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        helper = new FilmRepository(context.getApplicationContext());
    }

    public static FilmRepository getHelper() {
        return helper;
    }

    // Licence and store

    public static boolean hasExpressLicense() {
        // Unlicensed until set; isAutoSavePhotos also checks this.
        return preferences.getBoolean(KEY_EXPRESS_LICENSE, false);
    }

    public static void setExpressLicense(boolean licensed) {
        // apply updates the in-memory value at once and writes to disk in the background, so a
        // read right after this sees the new value.
        preferences.edit().putBoolean(KEY_EXPRESS_LICENSE, licensed).apply();
    }

    /**
     * The store's price label for the express licence, null while it is unknown.
     */
    public static String getCurrentUrl() {
        // Null both before the label is known and for a key never written.
        return preferences.getString(KEY_CURRENT_URL, null);
    }

    // Ads

    public static boolean isFeatureEnabled() {
        // Defaults to true; GalleryActivity loads an interstitial only when this is true and there
        // is no express licence.
        return preferences.getBoolean(KEY_FEATURE_ENABLED, true);
    }

    public static void setFeatureEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_FEATURE_ENABLED, enabled).apply();
    }

    public static boolean isAdTimeElapsed() {
        // The default 0 counts as elapsed, so the first check after install is true. After
        // scheduleAdTime at time T it stays false until T + 180000 ms.
        return System.currentTimeMillis() >= preferences.getLong(KEY_NEXT_AD_TIME, 0L);
    }

    public static void scheduleAdTime() {
        // Three minutes from now, stored as an absolute time, so the gap survives an app restart.
        preferences.edit().putLong(KEY_NEXT_AD_TIME, System.currentTimeMillis() + AD_INTERVAL_MILLIS).apply();
    }

    // Films

    /**
     * Time in milliseconds when a new film may be loaded, 0 when none is pending.
     */
    public static long getNewFilmDate() {
        // MainActivity.loadFilm treats a nonzero date that has passed as the end of the wait.
        return preferences.getLong(KEY_NEW_FILM_DATE, 0L);
    }

    public static void setNewFilmDate(long millis) {
        preferences.edit().putLong(KEY_NEW_FILM_DATE, millis).apply();
    }

    public static void clearNewFilmDate() {
        // Removing the key makes getNewFilmDate fall back to 0, the no-wait value.
        preferences.edit().remove(KEY_NEW_FILM_DATE).apply();
    }

    /**
     * Creation millis of the loaded film, 0 when no film is loaded.
     */
    public static Long getCurrentFilmId() {
        // The primitive is boxed on return, so the result is never null.
        return preferences.getLong(KEY_CURRENT_FILM_ID, 0L);
    }

    public static void setCurrentFilmId(Long filmId) {
        // putLong takes a primitive, so a null filmId throws NullPointerException when unboxed.
        preferences.edit().putLong(KEY_CURRENT_FILM_ID, filmId).apply();
    }

    public static int getCurrentCount() {
        // Pictures counted in the current film; MainActivity resets it to 0 for a new film and
        // adds one for each counted shot.
        return preferences.getInt(KEY_CURRENT_COUNT, 0);
    }

    public static void setCurrentCount(int count) {
        preferences.edit().putInt(KEY_CURRENT_COUNT, count).apply();
    }

    /**
     * Development delay in seconds, three days unless chosen otherwise.
     */
    public static Long getExpressDevelopmentDelay() {
        // The default is read from delayValues[4], so reordering that array changes the delay for
        // anyone who never chose one.
        return preferences.getLong(KEY_DEVELOPMENT_DELAY, delayValues[4]);
    }

    public static void setExpressDevelopmentDelay(Long seconds) {
        preferences.edit().putLong(KEY_DEVELOPMENT_DELAY, seconds).apply();
    }

    /**
     * The stored flag is kept as set even without the licence; with the licence false and the flag
     * true this returns false, and it becomes true once the licence is stored.
     */
    public static boolean isAutoSavePhotos() {
        // Auto-save belongs to the express licence.
        return hasExpressLicense() && preferences.getBoolean(KEY_AUTO_SAVE, false);
    }

    public static void setAutoSavePhotos(boolean autoSave) {
        preferences.edit().putBoolean(KEY_AUTO_SAVE, autoSave).apply();
    }

    // Manual winding wheel

    public static boolean getManualWheelEnabled() {
        // The wheel is on for a fresh install.
        return preferences.getBoolean(KEY_WHEEL_ENABLED, true);
    }

    public static void setManualWheelEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_WHEEL_ENABLED, enabled).apply();
    }

    public static int getManualWheelCounter() {
        // Restored on the wheel and the counter in MainActivity.onCreate, and reset to 0 by
        // MainActivity.lockWheel.
        return preferences.getInt(KEY_WHEEL_COUNTER, 0);
    }

    public static void setManualWheelCounter(int counter) {
        preferences.edit().putInt(KEY_WHEEL_COUNTER, counter).apply();
    }

    public static boolean isManualWheelReady() {
        // Defaults to true so a fresh install can shoot at once; MainActivity sets it false after
        // each shot while the wheel is on and true again when the wind completes.
        return preferences.getBoolean(KEY_WHEEL_READY, true);
    }

    public static void setManualWheelReady(boolean ready) {
        preferences.edit().putBoolean(KEY_WHEEL_READY, ready).apply();
    }

    // Camera

    public static boolean isLocationDenied() {
        // A user setting kept apart from the runtime permission: when true, location updates are
        // skipped, getLastLocation returns null and saved pictures get no GPS tags.
        return preferences.getBoolean(KEY_LOCATION_DENIED, false);
    }

    public static void setLocationDenied(boolean denied) {
        preferences.edit().putBoolean(KEY_LOCATION_DENIED, denied).apply();
    }

    public static boolean getMirrorFeatureEnabled() {
        // MainActivity mirrors a shot only when this is on and the front camera is in use.
        return preferences.getBoolean(KEY_MIRROR, false);
    }

    public static void setMirrorFeatureEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_MIRROR, enabled).apply();
    }

    /**
     * One of rotationAngles.
     */
    public static Integer getFrontCameraCorrection() {
        // Stored as raw degrees, 0 when unset.
        return preferences.getInt(KEY_FRONT_CAMERA_CORRECTION, 0);
    }

    public static void setFrontCameraCorrection(int degrees) {
        preferences.edit().putInt(KEY_FRONT_CAMERA_CORRECTION, degrees).apply();
    }

    public static Integer getBackCameraCorrection() {
        return preferences.getInt(KEY_BACK_CAMERA_CORRECTION, 0);
    }

    public static void setBackCameraCorrection(int degrees) {
        preferences.edit().putInt(KEY_BACK_CAMERA_CORRECTION, degrees).apply();
    }

    public static boolean getUseHighResolution() {
        // Off by default.
        return preferences.getBoolean(KEY_HIGH_RESOLUTION, false);
    }

    public static void setUseHighResolution(boolean highResolution) {
        preferences.edit().putBoolean(KEY_HIGH_RESOLUTION, highResolution).apply();
    }

    public static boolean getTorchFlash() {
        // When true, MainActivity's flash button turns on torch mode rather than the normal flash.
        return preferences.getBoolean(KEY_TORCH_FLASH, false);
    }

    public static void setTorchFlash(boolean torch) {
        preferences.edit().putBoolean(KEY_TORCH_FLASH, torch).apply();
    }

    public static int getColorThemeIndex() {
        // Index into MainActivity's six theme colours; a value outside 0 to 5 makes
        // applyColorTheme throw ArrayIndexOutOfBoundsException.
        return preferences.getInt(KEY_COLOR_THEME, 0);
    }

    public static void setColorThemeIndex(int index) {
        preferences.edit().putInt(KEY_COLOR_THEME, index).apply();
    }

    // Filter and date stamp

    /**
     * Index into filterNames.
     */
    public static int getFilterThemeId() {
        return preferences.getInt(KEY_FILTER_THEME_ID, 0);
    }

    public static void setFilterThemeId(int themeId) {
        preferences.edit().putInt(KEY_FILTER_THEME_ID, themeId).apply();
    }

    public static boolean getLightLeakEnabled() {
        // On by default.
        return preferences.getBoolean(KEY_LIGHT_LEAK, true);
    }

    public static void setLightLeakEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_LIGHT_LEAK, enabled).apply();
    }

    public static boolean get3dEffectEnabled() {
        // On by default.
        return preferences.getBoolean(KEY_3D_EFFECT, true);
    }

    public static void set3dEffectEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_3D_EFFECT, enabled).apply();
    }

    public static boolean isTimeStampActive() {
        // The stamp is on by default.
        return preferences.getBoolean(KEY_TIME_STAMP, true);
    }

    public static void setTimeStampActive(boolean active) {
        preferences.edit().putBoolean(KEY_TIME_STAMP, active).apply();
    }

    /**
     * One of dateFormats.
     */
    public static String getDateStampFormat() {
        // Returns the pattern string, dateFormats[0] when unset.
        return preferences.getString(KEY_DATE_STAMP_FORMAT, dateFormats[0]);
    }

    public static void setDateStampFormat(String format) {
        preferences.edit().putString(KEY_DATE_STAMP_FORMAT, format).apply();
    }

    /**
     * Year printed in the date stamp, 0 for the picture's own year.
     */
    public static Integer getDateStampYear() {
        return preferences.getInt(KEY_DATE_STAMP_YEAR, 0);
    }

    public static void setDateStampYear(int year) {
        preferences.edit().putInt(KEY_DATE_STAMP_YEAR, year).apply();
    }

    public static boolean getDateStampAtBottom() {
        // Off by default.
        return preferences.getBoolean(KEY_DATE_AT_BOTTOM, false);
    }

    public static void setDateStampAtBottom(boolean atBottom) {
        preferences.edit().putBoolean(KEY_DATE_AT_BOTTOM, atBottom).apply();
    }

    public static boolean getDateShowLeadingZero() {
        // Off by default.
        return preferences.getBoolean(KEY_LEADING_ZERO, false);
    }

    public static void setDateShowLeadingZero(boolean leadingZero) {
        preferences.edit().putBoolean(KEY_LEADING_ZERO, leadingZero).apply();
    }
}
