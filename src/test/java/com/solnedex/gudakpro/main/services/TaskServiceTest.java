/*
 * Runs TaskService the way Android would, on films and pictures written straight into the
 * repository, and checks development, redevelopment, auto-save to the gallery, notifications, and
 * the new-film timer with its broadcast. store() saves a film built by finished() or
 * redeveloping() together with one picture whose filtered file is not yet an image, and returns
 * the stored copy so later reads see the service's updates. runStartedService() runs the last
 * TaskService start the program queued. waitUntil() polls in real time while idling the main
 * looper, because the service's work finishes after its start command returns.
 */
package com.solnedex.gudakpro.main.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.solnedex.gudakpro.billing.BillingHelper;
import com.solnedex.gudakpro.main.AppPreferences;
import com.solnedex.gudakpro.main.MainActivity;
import com.solnedex.gudakpro.media.FilmRepository;
import com.solnedex.gudakpro.media.MediaUtils;
import com.solnedex.gudakpro.model.Film;
import com.solnedex.gudakpro.model.Picture;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * TaskService started as the system starts it, on films and pictures stored here.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskServiceTest {
    /**
     * Action of the local broadcasts the tests listen for; the task message travels in an extra.
     */
    private static final String ACTION = "com.solnedex.gudakpro.main.services.TaskService.REQUEST_PROCESSED";
    private Application app;
    private FilmRepository repository;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppPreferences.initialize(app);
        repository = AppPreferences.getHelper();
    }

    @Test
    public void developsFinishedFilmsWhenDueAndAutoSavesThem() throws Exception {
        // The purchase also queues a TaskService start, which runStartedService picks up.
        buyLicence();
        AppPreferences.setAutoSavePhotos(true);
        long now = System.currentTimeMillis();
        // One film came due 1 s ago and the other comes due 2 s from now.
        Film overdue = store(finished(now - 3000, now - 1000));
        Film soon = store(finished(now - 2000, now + 2000));
        TaskService service = runStartedService();
        // Once the service has stopped itself, only the overdue film is developed and copied to
        // the gallery.
        waitUntil(() -> shadowOf(service).isStoppedBySelf());
        assertEquals(1, repository.findDevelopedFilms().size());
        assertTrue(overdue.isDeveloped());
        assertTrue(inGallery(overdue).exists());
        assertFalse(inGallery(soon).exists());
        // The other film is still developed and copied later, after the service has stopped
        // itself, within the wait's limit.
        waitUntil(() -> soon.isDeveloped());
        assertEquals(2, repository.findDevelopedFilms().size());
        assertTrue(inGallery(soon).exists());
    }

    @Test
    public void redevelopsFilmAndNotifiesAfterItsWait() throws Exception {
        // Its redevelopment started 2 s short of 180000 ms ago, so the first service run leaves it
        // waiting.
        Film film = store(redeveloping(System.currentTimeMillis() - 180000 + 2000));
        String filtered = picture(film).getFilePath();
        TaskService service = runStartedService();
        waitUntil(() -> shadowOf(service).isStoppedBySelf());
        assertEquals(1, repository.findNotRedevelopedFilms().size());
        // The filtered file decoding later shows that the redevelopment rewrote it.
        waitUntil(() -> MediaUtils.decodeFile(filtered) != null && film.isFinished());
        assertTrue(repository.findNotRedevelopedFilms().isEmpty());
        // Without a licence, exactly one notification is posted.
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void newFilmBroadcastLoadsFilmOnCameraScreen() throws Exception {
        List<String> messages = listenForBroadcasts();
        AppPreferences.setNewFilmDate(System.currentTimeMillis() + 60000);
        Robolectric.buildActivity(MainActivity.class).setup();
        // While the new-film date is 60000 ms ahead, starting the camera screen creates no film.
        assertEquals(0, repository.getRealm().where(Film.class).count());
        AppPreferences.setNewFilmDate(System.currentTimeMillis() + 500);
        // Runs the activity's queued TaskService start with the date 500 ms ahead; once the date
        // passes, it resets to 0, a film becomes current and exactly one "new film" broadcast
        // arrives.
        runStartedService();
        waitUntil(() -> AppPreferences.getNewFilmDate() == 0 && AppPreferences.getCurrentFilmId() != 0);
        assertEquals("[new film]", messages.toString());
        assertNotNull(repository.findFilmById(AppPreferences.getCurrentFilmId()));
    }

    /** A film developed while the new-film timer waits leaves that one timer, when the service is started again. */
    @Test
    public void developingLeavesTheNewFilmTimerAlone() throws Exception {
        List<String> messages = listenForBroadcasts();
        long now = System.currentTimeMillis();
        AppPreferences.setNewFilmDate(now + 2000);
        Film soon = store(finished(now - 2000, now + 500));
        // Started directly with an explicit intent and start id 1.
        ServiceController<TaskService> service = Robolectric.buildService(TaskService.class, new Intent(app, TaskService.class)).create().startCommand(0, 1);
        waitUntil(() -> soon.isDeveloped());
        // A second start command, id 2, while the new-film timer is still running.
        service.startCommand(0, 2);
        waitUntil(() -> AppPreferences.getNewFilmDate() == 0);
        // Waits a further 500 ms after the date clears and idles, so a second broadcast would
        // still be caught; only one arrives.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals("[new film]", messages.toString());
    }

    @Test
    public void bootStartsTaskService() throws Exception {
        long now = System.currentTimeMillis();
        Film overdue = store(finished(now - 3000, now - 1000));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // peekNextStartedService leaves the start in the queue so runStartedService can run it.
        assertEquals(TaskService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        runStartedService();
        waitUntil(() -> overdue.isDeveloped());
    }

    /** Work whose time passed while the app was closed is done as soon as the app and service start. */
    @Test
    public void overdueWorkIsDoneAtOnce() throws Exception {
        // Both the new-film date and the redevelopment are already past when the app starts.
        AppPreferences.setNewFilmDate(System.currentTimeMillis() - 60000);
        Film film = store(redeveloping(System.currentTimeMillis() - 200000));
        String filtered = picture(film).getFilePath();
        Robolectric.buildActivity(MainActivity.class).setup();
        runStartedService();
        waitUntil(() -> MediaUtils.decodeFile(filtered) != null && AppPreferences.getNewFilmDate() == 0);
        assertTrue(film.isFinished());
        assertTrue(repository.findNotRedevelopedFilms().isEmpty());
        // Unlike the timed redevelopment above, no notification is posted for this work.
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
        assertNotNull(repository.findFilmById(AppPreferences.getCurrentFilmId()));
    }

    /** The licence silences the notification; without auto-save nothing goes to the gallery. */
    @Test
    public void licenceAndAutoSaveSettingsAreKept() throws Exception {
        buyLicence();
        long now = System.currentTimeMillis();
        // Redevelopment 1500 ms short of 180000 ms old, plus an overdue finished film; auto-save
        // is not switched on in this test.
        Film film = store(redeveloping(now - 180000 + 1500));
        Film overdue = store(finished(now - 3000, now - 1000));
        runStartedService();
        waitUntil(() -> film.isFinished() && overdue.isDeveloped());
        assertTrue(repository.findNotRedevelopedFilms().isEmpty());
        // The licence leaves no notification, and without auto-save the developed film is not
        // copied to the gallery.
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
        assertFalse(inGallery(overdue).exists());
    }

    /** The store's paid answer, given by this test; the program then restarts TaskService. */
    private void buyLicence() {
        MediaUtils.createPurchaseListener(app, () -> MediaUtils.startTaskService(app)).onPurchaseFinished(
                new BillingHelper.Result(BillingHelper.RESPONSE_OK, "ok"), new BillingHelper.Purchase("express"));
    }

    /** A full film as the camera screen finishes it, due at the given time. */
    private static Film finished(long created, long due) {
        Film film = new Film(new Date(created));
        film.redevelop(new Date(created));
        // The due date is what the tests set before or after now to make a film overdue or not yet
        // due.
        film.setExpectedDate(new Date(due));
        return film;
    }

    /** A developed film sent back from the gallery to be redeveloped. */
    private static Film redeveloping(long initDate) {
        // Created 5000 ms before the redevelopment start, already developed and flagged as not yet
        // redeveloped.
        Film film = new Film(new Date(initDate - 5000));
        film.markDeveloped();
        film.setRedeveloped(false);
        film.setRedevelopmentInitDate(new Date(initDate));
        return film;
    }

    /** Stores the film with one picture: a blue original and a filtered file that is no image yet. */
    private Film store(final Film film) {
        // One-element array lets the transaction lambda hand back the stored copy.
        Film[] stored = new Film[1];
        // copyToRealm returns the stored copy; that copy, not the argument, is returned so the
        // tests can poll it for the service's changes.
        repository.runInTransaction(() -> stored[0] = repository.getRealm().copyToRealm(film));
        // The picture id also names both files: original_<id>.jpg and <id>.jpg in the app's files
        // directory.
        Long id = repository.nextId();
        String original = new File(app.getFilesDir(), "original_" + id + ".jpg").getPath();
        String filtered = new File(app.getFilesDir(), id + ".jpg").getPath();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        MediaUtils.saveBitmapToPath(original, bitmap);
        // Three bytes that do not decode as an image, so the tests can tell when the service has
        // written a real filtered picture.
        MediaUtils.writeBytesToPath(filtered, new byte[]{1, 2, 3});
        repository.savePicture(new Picture(id, original, filtered, film.getCreationMillis()));
        return stored[0];
    }

    private Picture picture(Film film) {
        return repository.findPicturesByFilmId(film.getCreationMillis()).get(0);
    }

    private File inGallery(Film film) {
        // The expected gallery copy is the filtered file's name inside the public Pictures
        // directory.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return new File(pictures, new File(picture(film).getFilePath()).getName());
    }

    private List<String> listenForBroadcasts() {
        final List<String> messages = new ArrayList<String>();
        // Local broadcasts are delivered through the main looper, which waitUntil idles.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                messages.add(intent.getStringExtra("com.solnedex.gudakpro.main.services.TaskService.TASK_MSG"));
            }
        }, new IntentFilter(ACTION));
        return messages;
    }

    /** Runs the last TaskService start the program asked for, as the system would. */
    private TaskService runStartedService() {
        Intent intent = null;
        // Drains the queue and keeps only the last intent; earlier starts are discarded, not run.
        for (Intent next = shadowOf(app).getNextStartedService(); next != null; next = shadowOf(app).getNextStartedService()) {
            intent = next;
        }
        // Flags 0 and start id 1; create and onStartCommand run on the test thread.
        return Robolectric.buildService(TaskService.class, intent).create().startCommand(0, 1).get();
    }

    /** Waits at most 10 s, running the main looper's posted work meanwhile. */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Real sleeps are used because the work being waited on does not run only on the main
        // looper.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // Checks once more after the loop, so a condition that never held fails the test here.
        assertTrue(done.getAsBoolean());
    }
}
