package com.solnedex.gudakpro.media;

import android.content.Context;

import com.solnedex.gudakpro.main.pictures.PictureDetailsFragment;
import com.solnedex.gudakpro.model.Film;
import com.solnedex.gudakpro.model.Picture;

import io.realm.ab;
import io.realm.n;
import io.realm.q;
import io.realm.z;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Wraps one Realm instance. Each instance belongs to the thread that opened it.
 */
public class FilmRepository {

    private n realm;
    private q realmConfig;

    /**
     * Installs the shared default configuration before opening the default Realm.
     */
    public FilmRepository(Context context) {

        n.a(context);
        n.c(buildRealmConfig());

        realm = n.m();
    }

    /**
     * Opens a separate Realm for use on another thread.
     */
    public FilmRepository openAnotherThread() {
        return new FilmRepository(n.b(buildRealmConfig()));
    }

    /**
     * Schema version 3 with FilmMigration. Built once and then reused by reopen().
     */
    private q buildRealmConfig() {
        if (realmConfig == null) {
            realmConfig = new q.a()
                    .a(3L)
                    .a(new FilmMigration())
                    .a();
        }
        return realmConfig;
    }

    public FilmRepository(n realm) {
        this.realm = realm;
    }


    public z<Picture> findPicturesByFilmId(Long filmId) {
        return realm.a(Picture.class)
                .a("filmId", filmId)
                .e();
    }

    public void close() {
        realm.close();
    }

    /**
     * The write must happen inside a transaction.
     */
    public void savePicture(Picture picture) {
        realm.b();
        Picture picture1 = realm.b(picture);
        realm.c();
    }

    /**
     * Films are keyed by their creation time in milliseconds.
     */
    public Film findFilmById(Long creationDate) {

        Film result = realm.a(Film.class)
                .a("id", creationDate)
                .f();

        return result;
    }

    public Film createFilm() {
        realm.b();
        Film result = realm.a(new Film(new Date()));
        realm.c();

        return result;
    }

    /**
     * Runs the action inside a write transaction.
     */
    public void runInTransaction(GrantedAction action) {
        realm.b();
        action.run2();
        realm.c();
    }

    public z<Film> findDevelopedFilms() {
        z<Film> result = realm.a(Film.class)
                .a("developed", true)
                .a("creationDate", ab.DESCENDING);

        return result;
    }

    /**
     * Treats redeveloped as not yet redeveloped when it is either false or null. Any query error
     * gives an empty list.
     */
    public List<Film> findReadyToRedevelop() {

        List<Film> result;

        try {

            result = realm.a(Film.class)
                    .a("developed", false)
                    .a("finished", true)
                    .a()
                    .a("redeveloped", false).c()
                    .a("redeveloped")
                    .b()
                    .e();
        } catch (Exception e) {
            System.out.println(e.getStackTrace());
            result = new ArrayList<>();
        }


        return result;
    }

    public List<Film> findRedevelopingFilms() {

        List<Film> result;

        try {

            result = realm.a(Film.class)
                    .a("developed", false)
                    .a("finished", true)
                    .a("redeveloped")
                    .e();
        } catch (Exception e) {
            System.out.println(e.getStackTrace());
            result = new ArrayList<>();
        }


        return result;
    }

    public void deletePicture(Long id) {

        Picture result = realm.a(Picture.class)
                .a("id", id).f();

        if (result !=  null) {
            realm.b();
            result.A();
            realm.c();
        }
    }

    /**
     * Does not open a transaction, so the caller must already be in one. Each file is deleted
     * before its row.
     */
    public void deletePicturesOfFilm(Long filmId) {

        z<Picture> pictures = findPicturesByFilmId(filmId);

        for (Picture picture : pictures) {
            PictureDetailsFragment.deleteFile(picture.getFilePath());
            picture.A();
        }


    }

    /**
     * Uses the first picture's file path as the summary, or "" when the film has no pictures.
     * Updating the film requires an open write transaction.
     */
    public String refreshSummary(Long filmId) {
        Film film = findFilmById(filmId);
        List<Picture> pictures = findPicturesByFilmId(filmId);

        String summary = "";

        if (pictures.size() > 0) {
            summary = pictures.get(0).getFilePath();
        }

        if (film != null) {
            film.setSummary(summary);
        }

        return summary;
    }

    public void deleteFilm(Long filmId) {
        Film film = findFilmById(filmId);
        if (film != null) {
            film.A();
        }
    }

    /**
     * Returns the highest picture id plus one, or a fixed seed value when there are no pictures.
     */
    public synchronized Long nextId() {
        Number id = realm.a(Picture.class).b("id");
        return id == null ? 1234567890l : id.longValue() + 1;
    }

    public boolean isOpen() {
        return !realm.j();
    }

    /**
     * Depends on realmConfig, which is set only by the Context constructor.
     */
    public void reopen() {
        realm = n.b(realmConfig);
    }

    public n getRealm() {
        return realm;
    }

    public List<Film> findNotRedevelopedFilms() {

        z<Film> result = realm.a(Film.class)
                .a("redeveloped", false)
                .e();


        return result;

    }

    public Long countPicturesOfFilm(Long filmId) {
        return realm.a(Picture.class)
                .a("filmId", filmId)
                .d();
    }

    public Picture findPictureById(Long pictureId) {

        Picture result = realm.a(Picture.class).a("id", pictureId).f();

        return result;
    }
}
