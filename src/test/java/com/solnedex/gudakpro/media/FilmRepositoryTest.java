/*
 * Tests FilmRepository, reached through AppPreferences as the app reaches it, under Robolectric.
 * The tests cover saving, finding, updating and deleting pictures, selecting films by their
 * developed, finished and redeveloped flags, and deleting a film's pictures together with their
 * files. They also cover sharing the store across threads, closing and reopening it, and
 * delivering changes to live results on the main looper. Migration of a store written at schema
 * version 0 is tested both through FilmRepository and through RealmDB. The helpers store films and
 * pictures through the repository itself, so every assertion reads rows written the way the
 * program writes them.
 */
package com.solnedex.gudakpro.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import com.solnedex.gudakpro.main.AppPreferences;
import com.solnedex.gudakpro.model.Film;
import com.solnedex.gudakpro.model.Picture;
import com.solnedex.gudakpro.utils.OnBaseAction;
import com.solnedex.gudakpro.utils.RealmDB;

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * FilmRepository on the in-memory Realm, its live results, FilmMigration and RealmDB's migration.
 */
@RunWith(RobolectricTestRunner.class)
public class FilmRepositoryTest {

    /**
     * The Robolectric application supplies the files directory for picture files and the context
     * for Realm.init and for each repository or RealmDB these tests open.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The app-wide repository, opened as the program opens it. */
    private FilmRepository repository() {
        // initialize must run before getHelper. The tests that check ids expect the first nextId
        // after this call to be 1234567890, so they rely on starting from an empty store.
        AppPreferences.initialize(app);
        return AppPreferences.getHelper();
    }

    private Picture picture(FilmRepository repository, Long filmId, String name) throws Exception {
        // Each picture also gets an empty file named after its id, so the deletion test can check
        // which files are removed. createNewFile returns false if a file with that name already
        // exists, which fails the test.
        Long id = repository.nextId();
        File file = new File(app.getFilesDir(), id + ".jpg");
        assertTrue(file.createNewFile());
        Picture picture = new Picture(id, name, file.getPath(), filmId);
        repository.savePicture(picture);
        return picture;
    }

    private Film film(final FilmRepository repository, final long created, final boolean developed,
                      final boolean finished, final Boolean redeveloped) {
        // All the flags are set in one transaction on the stored film. Redeveloped is a Boolean,
        // so null is a third state that the queries tell apart from false.
        final Film film = repository.createFilm();
        repository.runInTransaction(new GrantedAction() {
            @Override
            public void run() {
                film.setCreationDate(new Date(created));
                film.realmSet$developed(developed);
                film.setFinished(finished);
                film.realmSet$redeveloped(redeveloped);
            }
        });
        return film;
    }

    /** A store written at schema version 0, in an open write transaction. */
    private Realm versionZeroStore() {
        // Realm.init must come before getInstance. The default configuration sets no schema
        // version, so the rows are written at version 0. The caller copies its rows in, commits
        // and closes before any repository opens the same store.
        Realm.init(app);
        Realm old = Realm.getInstance(new RealmConfiguration.Builder().build());
        old.beginTransaction();
        return old;
    }

    @Test
    public void storesFindsUpdatesAndDeletesPictures() throws Exception {
        FilmRepository repository = repository();
        assertEquals(Long.valueOf(1234567890L), repository.nextId());
        Film film = repository.createFilm();
        Long filmId = film.getCreationMillis();
        // findFilmById is expected to return the very object that createFilm gave, not just an
        // equal one.
        assertSame(film, repository.findFilmById(filmId));

        Picture first = picture(repository, filmId, "first");
        picture(repository, filmId, "second");
        // A picture of film 1 must not be counted among or listed with filmId's pictures.
        picture(repository, 1L, "other film");
        assertEquals(Long.valueOf(1234567893L), repository.nextId());
        assertEquals(Long.valueOf(2), repository.countPicturesOfFilm(filmId));
        // Pictures are listed in the order they were saved, so index 1 is the second one.
        assertEquals("second", repository.findPicturesByFilmId(filmId).get(1).getName());

        // Saving a picture with a stored id updates that row.
        repository.savePicture(new Picture(first.getId(), "renamed", first.getFilePath(), filmId));
        // The count stays at 2, which shows the save updated the row instead of adding one.
        assertEquals(Long.valueOf(2), repository.countPicturesOfFilm(filmId));
        assertEquals("renamed", repository.findPictureById(first.getId()).getName());

        repository.deletePicture(first.getId());
        // Deleting an id that is not stored must not throw.
        repository.deletePicture(42L);
        assertNull(repository.findPictureById(first.getId()));
        assertEquals(Long.valueOf(1), repository.countPicturesOfFilm(filmId));
    }

    @Test
    public void sortsAndSelectsFilmsByState() {
        FilmRepository repository = repository();
        // Each film gets a distinct creation time so its position in the sorted results can be
        // checked. The arguments after it are developed, finished and redeveloped.
        Film oldDeveloped = film(repository, 1000L, true, true, null);
        Film newDeveloped = film(repository, 3000L, true, true, false);
        Film waiting = film(repository, 2000L, false, true, null);
        Film redevelopWaiting = film(repository, 4000L, false, true, false);
        Film open = film(repository, 5000L, false, false, false);
        // This film has redeveloped set to true, and it must appear in none of the four lists.
        film(repository, 6000L, false, true, true);

        // The developed films come newest first: 3000 before 1000.
        assertEquals(Arrays.asList(newDeveloped, oldDeveloped), repository.findDevelopedFilms());
        // The ready list holds the two finished, undeveloped films whose redeveloped is null or
        // false. It excludes the open film and the one with redeveloped true. Sets are compared
        // because the order is not checked.
        assertEquals(new HashSet<>(Arrays.asList(waiting, redevelopWaiting)),
                new HashSet<>(repository.findReadyToRedevelop()));
        // Of those two films, only the one with redeveloped null counts as redeveloping.
        assertEquals(Arrays.asList(waiting), repository.findRedevelopingFilms());
        // Every film with redeveloped false is selected here, whatever its developed and finished
        // flags.
        assertEquals(new HashSet<>(Arrays.asList(newDeveloped, redevelopWaiting, open)),
                new HashSet<>(repository.findNotRedevelopedFilms()));
    }

    @Test
    public void deletesFilmPicturesWithFilesAndRefreshesCover() throws Exception {
        final FilmRepository repository = repository();
        final Long filmId = film(repository, 7000L, true, true, null).getCreationMillis();
        final List<Picture> pictures = Arrays.asList(picture(repository, filmId, "a"),
                picture(repository, filmId, "b"), picture(repository, filmId, "c"));
        // This picture belongs to another film, and its file must survive the deletion.
        Picture kept = picture(repository, 8000L, "kept");
        // The array carries refreshSummary's results out of the anonymous action.
        final String[] covers = new String[2];

        repository.runInTransaction(new GrantedAction() {
            @Override
            public void run() {
                // Before the deletion, the summary is the first picture's path. After it, the
                // summary becomes an empty string, and that value is also stored on the film.
                covers[0] = repository.refreshSummary(filmId);
                repository.deletePicturesOfFilm(filmId);
                covers[1] = repository.refreshSummary(filmId);
            }
        });

        assertEquals(pictures.get(0).getFilePath(), covers[0]);
        assertEquals("", covers[1]);
        assertEquals("", repository.findFilmById(filmId).getSummary());
        assertEquals(Long.valueOf(0), repository.countPicturesOfFilm(filmId));
        for (Picture picture : pictures) {
            assertFalse(new File(picture.getFilePath()).exists());
        }
        assertTrue(new File(kept.getFilePath()).exists());

        repository.runInTransaction(new GrantedAction() {
            @Override
            public void run() {
                repository.deleteFilm(filmId);
            }
        });
        assertNull(repository.findFilmById(filmId));
    }

    @Test
    public void secondRepositoryAndReopenShareTheStore() throws Exception {
        final FilmRepository repository = repository();
        final Long filmId = repository.createFilm().getCreationMillis();
        // The worker opens its own repository because a Realm instance can only be used on the
        // thread that opened it. It closes that repository before the thread ends.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                FilmRepository threadRepository = repository.openAnotherThread();
                threadRepository.savePicture(new Picture(threadRepository.nextId(), "from worker", "w.jpg", filmId));
                threadRepository.close();
            }
        });
        worker.start();
        // join waits up to 5 seconds, then the asserts below read the worker's picture from the
        // main thread's repository.
        worker.join(5000);

        assertTrue(repository.isOpen());
        assertEquals("from worker", repository.findPictureById(1234567890L).getName());

        repository.close();
        assertFalse(repository.isOpen());
        // Reopening after close must give back the same stored data.
        repository.reopen();
        assertTrue(repository.isOpen());
        assertEquals(Long.valueOf(1), repository.countPicturesOfFilm(filmId));
        // A separately constructed repository must see the same store.
        assertNotNull(new FilmRepository(app).findFilmById(filmId));
    }

    @Test
    public void liveResultsTellListenersOnMainLooperAfterCommit() throws Exception {
        final FilmRepository repository = repository();
        // The results are live, so the size checks below change without the query being run again.
        RealmResults<Film> developed = repository.findDevelopedFilms();
        final int[] calls = new int[2];
        developed.addChangeListener(new OrderedRealmCollectionChangeListener<RealmResults<Film>>() {
            @Override
            public void onChange(RealmResults<Film> results, OrderedCollectionChangeSet changeSet) {
                // Change listeners must be called on the main looper.
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                calls[0]++;
                calls[1] = results.size();
            }
        });
        assertEquals(0, developed.size());

        film(repository, 1000L, true, true, null);
        // The result is live at once; the listener waits for the main looper.
        assertEquals(1, developed.size());
        assertEquals(0, calls[0]);
        // idleMainLooper runs the main looper's pending tasks, which delivers the notification.
        // The test checks for at least one call, not an exact count.
        ShadowLooper.idleMainLooper();
        assertTrue(calls[0] > 0);
        assertEquals(1, calls[1]);

        // A commit on another thread's repository reaches the listener too.
        calls[0] = 0;
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                FilmRepository threadRepository = repository.openAnotherThread();
                film(threadRepository, 2000L, true, true, null);
                threadRepository.close();
            }
        });
        worker.start();
        worker.join(5000);
        // The worker's commit only reaches the listener once the main looper is run.
        ShadowLooper.idleMainLooper();
        assertTrue(calls[0] > 0);
        assertEquals(2, calls[1]);

        calls[0] = 0;
        // Once the listeners are removed, no call arrives, yet the results still grow to 3.
        developed.removeAllChangeListeners();
        film(repository, 3000L, true, true, null);
        ShadowLooper.idleMainLooper();
        assertEquals(0, calls[0]);
        assertEquals(3, developed.size());
    }

    @Test
    public void versionZeroStoreIsMigratedOnceWhenOpened() throws Exception {
        Realm old = versionZeroStore();
        Film film = new Film(new Date(1000L));
        // These fields hold values in the version 0 store, and the migration is expected to leave
        // each of them null.
        film.realmSet$redeveloped(Boolean.TRUE);
        film.setDevelopmentDate(new Date(2000L));
        film.setRedevelopmentDate(new Date(3000L));
        film.setRedevelopmentInitDate(new Date(4000L));
        old.copyToRealm(film);
        old.copyToRealm(new Picture(1L, "old", "old.jpg", 1000L));
        old.commitTransaction();
        old.close();

        final FilmRepository repository = repository();
        final Film stored = repository.findFilmById(1000L);
        assertNull(stored.realmGet$redeveloped());
        assertNull(stored.realmGet$developmentDate());
        assertNull(stored.realmGet$redevelopmentDate());
        assertNull(stored.realmGet$redevelopmentInitDate());
        assertNull(repository.findPictureById(1L).getLastModifyDate());

        // Opening again at version 3 does not run the migration a second time.
        repository.runInTransaction(new GrantedAction() {
            @Override
            public void run() {
                // The film is set back to true after the migration. If the migration ran again on
                // the next open, the check below would find null instead.
                stored.setRedeveloped(true);
            }
        });
        FilmRepository again = new FilmRepository(app);
        assertEquals(Boolean.TRUE, again.findFilmById(1000L).realmGet$redeveloped());
    }

    @Test
    public void otherVersionStoreIsMigratedThroughRealmDB() {
        Realm old = versionZeroStore();
        // These are the models classes, which RealmDB uses, not the model classes.
        com.solnedex.gudakpro.models.Film film = new com.solnedex.gudakpro.models.Film(new Date(1000L));
        film.finish();
        film.setRedeveloped(false);
        film.setRedevelopmentDate(new Date(3000L));
        film.setRedevelopmentInitDate(new Date(4000L));
        old.copyToRealm(film);
        com.solnedex.gudakpro.models.Picture picture = new com.solnedex.gudakpro.models.Picture(1L, "a", "b", 1000L);
        // lastModifyDate holds a value in the old store, yet after migration it is expected to be
        // null.
        picture.setLastModifyDate(new Date());
        old.copyToRealm(picture);
        old.commitTransaction();
        old.close();

        RealmDB db = new RealmDB(app);
        final com.solnedex.gudakpro.models.Film stored = db.getFilm(1000L);
        // The film was stored with redeveloped false, but after migration it is not counted in
        // redevelopment.
        assertEquals(0, db.getFilmsInRedevelopment().size());
        assertEquals(Arrays.asList(stored), db.getFilmListUnderDevelopment());
        assertNull(stored.getRedevelopmentInitDate());
        // imagesLastChange is expected to equal the creation date of 1000 ms.
        assertEquals(new Date(1000L), stored.getImagesLastChange());
        assertNull(db.getPictureById(1L).getLastModifyDate());

        // Once update sets redeveloped to false, the film is counted in redevelopment. A second
        // RealmDB on the same store still counts it, so opening again does not undo the change.
        db.update(new OnBaseAction() {
            @Override
            public void onAction() {
                stored.setRedeveloped(false);
            }
        });
        assertEquals(1, new RealmDB(app).getFilmsInRedevelopment().size());
    }
}
