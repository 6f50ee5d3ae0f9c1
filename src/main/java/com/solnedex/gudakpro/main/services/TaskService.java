/*
 * Runs the background timing of films: each pass, started through enqueueTask and handled in
 * onHandleIntent, reads films from a repository and arms java.util.Timer tasks for redevelopment
 * deadlines, expected development dates and the new-film date. Timer tasks fire on the timer
 * thread and post their work to mainHandler, where they update the film in a transaction and rearm
 * the next timer. Picture filtering runs on a separate HandlerThread. The flags scheduled and
 * developing and the lists runningIds and queuedIds keep a film or timer from being armed twice
 * while one is pending. Results reach the app through a status-bar notification and a local
 * broadcast.
 */
package com.solnedex.gudakpro.main.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.solnedex.gudakpro.R;
import com.solnedex.gudakpro.main.AppPreferences;
import com.solnedex.gudakpro.main.FilterHelper;
import com.solnedex.gudakpro.main.MainActivity;
import com.solnedex.gudakpro.media.FilmRepository;
import com.solnedex.gudakpro.media.GrantedAction;
import com.solnedex.gudakpro.media.MediaUtils;
import com.solnedex.gudakpro.model.Film;
import com.solnedex.gudakpro.model.Picture;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TaskService extends JobIntentService {
    /**
     * Bound to the looper of the thread that constructs the service; every timer task posts its
     * repository work here rather than running it on the timer thread.
     */
    private Handler mainHandler = new Handler();
    /**
     * One Timer is shared by all three schedulers and created lazily by whichever runs first; its
     * single thread fires every task in turn.
     */
    private Timer timer;
    /**
     * True while a NewFilmTask is pending, which keeps onHandleIntent from arming a second one;
     * the task clears it when it runs.
     */
    private boolean scheduled = false;
    /**
     * True while a RedevelopmentTask is pending, so at most one redevelopment timer exists at a
     * time; the task clears it and calls scheduleFilmTasks to arm the next.
     */
    private boolean developing = false;
    /**
     * Set in onHandleIntent; broadcastNewFilm relies on it, so a broadcast only works after the
     * first pass.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Film ids (creation millis) whose pictures are queued or being processed on the worker thread;
     * skips posting the same film twice while a pass is pending or running.
     */
    private List<Long> runningIds = Collections.synchronizedList(new ArrayList<Long>());
    /**
     * Ids of films with a DevelopingTask already on the timer, so scheduleDeveloping arms one per
     * film; DevelopingTask removes its id when it runs.
     */
    private List<Long> queuedIds = new ArrayList<Long>();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    private Handler workerHandler;

    /**
     * The name is ignored; both constructors leave all setup to the field initializers.
     */
    public TaskService(String name) {
    }

    public TaskService() {

    }

    /**
     * Every call uses job id 1000; JobIntentService needs one fixed id for all work sent to the
     * same service class.
     */
    public static void enqueueTask(Context context, Intent intent) {
        enqueueWork(context, TaskService.class, 1000, intent);
    }

    /**
     * Lazily starts one HandlerThread, so posted picture passes run one after another off the main
     * thread; onDestroy quits its looper and nulls the handler, so the next call starts a fresh
     * thread.
     */
    private Handler getWorkerHandler() {
        if (workerHandler == null) {
            HandlerThread handlerThread = new HandlerThread("background");
            handlerThread.start();
            workerHandler = new Handler(handlerThread.getLooper());
        }
        return workerHandler;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        System.out.println("TaskService onHandleIntent just executed");
        if (AppPreferences.getHelper() == null) {
            AppPreferences.initialize(getApplicationContext());
        }

        WakefulBroadcastReceiver.completeWakefulIntent(intent);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (AppPreferences.getNewFilmDate() != 0 && !scheduled) {
            scheduleNewFilmCheck();
        }
        scheduleFilmTasks();
        scheduleDeveloping();
    }

    /**
     * For each film not yet redeveloped and not already being processed, posts a picture pass to
     * the worker thread. A film whose redevelopment deadline has passed is finished at once inside
     * the transaction. Otherwise only the first such film, while no timer is pending, gets a
     * RedevelopmentTask. Example: deadlines 5 s ago and in 60 s; the first is finished now and the
     * second gets a 60000 ms timer; later films get their timer only on a later pass, such as the
     * one that task starts.
     */
    private void scheduleFilmTasks() {
        if (timer == null) {
            timer = new Timer();
        }
        final FilmRepository database = openRepository();
        final List<Film> films = database.findNotRedevelopedFilms();
        database.runInTransaction(new GrantedAction() {
            @Override
            public void run() {
                for (final Film film : films) {
                    final Long filmId = film.getCreationMillis();
                    // The id is added before posting and removed by the worker after
                    // processPictures, so a film is queued again only once its previous pass has
                    // finished.
                    if (!runningIds.contains(filmId)) {
                        long left = MediaUtils.millisUntil(film.getRedevelopmentDeadline().getTime());
                        runningIds.add(filmId);
                        getWorkerHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                processPictures(filmId);
                                runningIds.remove(filmId);
                            }
                        });
                        // The picture pass is posted even for an expired film; only the timer is
                        // skipped.
                        if (left < 0) {
                            film.setRedeveloped(true);
                            film.setFinished(true);
                            film.setRedevelopmentDate(new Date());
                            continue;
                        }
                        if (!developing) {
                            timer.schedule(new RedevelopmentTask(film.getCreationMillis()), left);
                            developing = true;
                        }
                    }
                }
            }
        });
        database.close();
    }

    /**
     * Runs on the worker thread with its own repository. Each picture is decoded from the path
     * held in its name, filtered with its last-modify date, written as JPEG bytes to its file
     * path, and recycled to release the bitmap memory before the next one.
     */
    private void processPictures(Long filmId) {
        FilmRepository workerRepository = openRepository();
        for (Picture picture : workerRepository.findPicturesByFilmId(filmId)) {
            Bitmap bitmap = decodeBitmap(picture.getName());
            // A picture that cannot be decoded is skipped; the pictures after it are still processed.
            if (bitmap == null) {
                continue;
            } else {
                MediaUtils.writeBytesToPath(picture.getFilePath(), FilterHelper.filterToJpeg(getApplicationContext(), bitmap, picture.getLastModifyDate()));
                bitmap.recycle();
            }
        }
        workerRepository.close();
    }

    private Bitmap decodeBitmap(String path) {
        File file = new File(path);
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // When the file is missing, in stays null and the null stream is still passed to the
        // decoder, which gives null.
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Handles films that are being redeveloped, timed by their expected date rather than the
     * redevelopment deadline; DevelopingTask calls it again after each film so new timers are
     * armed.
     */
    private void scheduleDeveloping() {
        if (timer == null) {
            timer = new Timer();
        }
        final FilmRepository database = openRepository();
        final List<Film> films = database.findRedevelopingFilms();
        database.runInTransaction(new GrantedAction() {
            @Override
            public void run() {
                for (Film film : films) {
                    // A film already past its expected date is marked developed straight away;
                    // otherwise it gets a timer, unless one is already queued.
                    long left = MediaUtils.millisUntil(film.getExpectedDate());
                    if (left < 0) {
                        film.markDeveloped();
                        if (AppPreferences.isAutoSavePhotos()) {
                            MediaUtils.saveAllPhotos(film.getCreationMillis(), database, getApplicationContext());
                        }
                    } else if (!queuedIds.contains(film.getCreationMillis())) {
                        queuedIds.add(film.getCreationMillis());
                        timer.schedule(new DevelopingTask(film.getCreationMillis()), left);
                    }
                }
            }
        });
        database.close();
    }

    /**
     * Each caller opens and closes its own repository on its own thread.
     */
    private FilmRepository openRepository() {
        return AppPreferences.getHelper().openAnotherThread();
    }

    /**
     * Arms NewFilmTask after the remaining short time from the stored new-film date. A negative
     * remainder arms nothing and leaves scheduled false, so the check is tried again on the next
     * onHandleIntent.
     */
    private void scheduleNewFilmCheck() {
        if (timer == null) {
            timer = new Timer();
        }
        long remainingShortTime = MediaUtils.getRemainingShortTime(AppPreferences.getNewFilmDate());
        if (remainingShortTime >= 0) {
            timer.schedule(new NewFilmTask(), remainingShortTime);
            scheduled = true;
        }
    }

    /**
     * Static so callers outside the service can use it. Tapping opens MainActivity, and the fixed
     * notification id 100 makes each call replace the previous notification instead of stacking.
     */
    public static void showNotification(int messageResId, Context context) {
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher_round)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(messageResId))
                .setContentIntent(contentIntent);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(100, mBuilder.build());
    }

    /**
     * Local broadcast only, received within this app's process; receivers match on the
     * REQUEST_PROCESSED action and read TASK_MSG.
     */
    private void broadcastNewFilm() {
        Intent intent = new Intent("com.solnedex.gudakpro.main.services.TaskService.REQUEST_PROCESSED");
        intent.putExtra("com.solnedex.gudakpro.main.services.TaskService.TASK_MSG", "new film");
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // quitSafely, available from API 18, lets messages already due finish first; on older
        // versions quit drops every pending picture pass.
        if (workerHandler != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                workerHandler.getLooper().quitSafely();
            } else {
                workerHandler.getLooper().quit();
            }
            workerHandler = null;
        }
    }

    /**
     * Fires at a film's redevelopment deadline and hops to mainHandler before touching the
     * repository. The finally block runs even when the film is gone: it closes the repository,
     * clears developing and calls scheduleFilmTasks, which is what arms the next film's timer.
     */
    class RedevelopmentTask extends TimerTask {
        private final Long filmId;

        public RedevelopmentTask(Long filmId) {
            this.filmId = filmId;
        }

        @Override
        public void run() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    final FilmRepository database = openRepository();
                    try {
                        final Film film = database.findFilmById(filmId);
                        if (film == null) {
                            return;
                        }
                        database.runInTransaction(new GrantedAction() {
                            @Override
                            public void run() {
                                film.setRedeveloped(true);
                                film.setFinished(true);
                                film.setRedevelopmentDate(new Date());
                            }
                        });
                        // The notification is shown only when there is no express license.
                        if (!AppPreferences.hasExpressLicense()) {
                            showNotification(R.string.film_developed_notification, getApplicationContext());
                        }
                    } finally {
                        database.close();
                        developing = false;
                        scheduleFilmTasks();
                    }
                }
            });
        }
    }

    /**
     * Fires at a film's expected date. filmHolder is a one-slot array so the inner Runnable can
     * assign the looked-up film. A missing film, or one finished and not due now, is left
     * untouched. Otherwise it is marked developed and optionally saved, and scheduleDeveloping
     * runs before the finally block removes this id, so that call cannot queue the same film
     * again.
     */
    class DevelopingTask extends TimerTask {
        private final Long filmId;

        public DevelopingTask(Long filmId) {
            this.filmId = filmId;
        }

        @Override
        public void run() {
            final Film[] filmHolder = new Film[1];
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    final FilmRepository database = openRepository();
                    try {
                        filmHolder[0] = database.findFilmById(filmId);
                        if (filmHolder[0] == null || (filmHolder[0].isFinished() && !filmHolder[0].isDueNow())) {
                            return;
                        } else {
                            database.runInTransaction(new GrantedAction() {
                                @Override
                                public void run() {
                                    filmHolder[0].markDeveloped();
                                }
                            });
                            if (AppPreferences.isAutoSavePhotos()) {
                                MediaUtils.saveAllPhotos(filmId, database, getApplicationContext());
                            }
                            scheduleDeveloping();
                        }
                    } finally {
                        // The queued id is removed and the database closed, also when the film is
                        // gone; scheduled belongs to the new-film timer and is left alone.
                        queuedIds.remove(filmId);
                        database.close();
                    }
                }
            });
        }
    }

    /**
     * Fires once the new-film wait is over. On the main thread it broadcasts "new film", clears
     * the stored date and resets the current film id to 0. scheduled is cleared in finally so a
     * later pass can arm another check even if one of these steps throws.
     */
    class NewFilmTask extends TimerTask {

        @Override
        public void run() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        broadcastNewFilm();
                        AppPreferences.clearNewFilmDate();
                        AppPreferences.setCurrentFilmId(0L);
                    } finally {
                        scheduled = false;
                    }
                }
            });
        }
    }


}
