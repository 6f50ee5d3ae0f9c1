/*
 * Wraps one Realm instance with the queries and writes used for films and their pictures. The
 * Context constructor initialises Realm, installs a cached default configuration at schema version
 * 3 with FilmMigration, and opens the default instance; the Realm constructor just adopts a given
 * instance. Some methods open and commit their own transaction, while deletePicturesOfFilm,
 * refreshSummary and deleteFilm change managed objects directly and so must run inside
 * runInTransaction. Realm results are live and tied to the thread that opened this instance.
 */
package com.solnedex.gudakpro.media;

import android.content.Context;

import com.solnedex.gudakpro.main.pictures.PictureDetailsFragment;
import com.solnedex.gudakpro.model.Film;
import com.solnedex.gudakpro.model.Picture;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FilmRepository {

    private Realm realm;
    private RealmConfiguration realmConfig;

    public FilmRepository(Context context) {

        Realm.init(context);
        Realm.setDefaultConfiguration(buildRealmConfig());

        realm = Realm.getDefaultInstance();
    }

    /**
     * Builds a separate repository on a fresh Realm instance from the cached configuration;
     * Realm.getInstance opens it for the thread calling this method, and the new repository's own
     * realmConfig stays null.
     */
    public FilmRepository openAnotherThread() {
        return new FilmRepository(Realm.getInstance(buildRealmConfig()));
    }

    private RealmConfiguration buildRealmConfig() {
        // Cached so reopen and openAnotherThread reuse one configuration object; only this method
        // sets realmConfig, so a repository made from a Realm has none until this runs on it.
        if (realmConfig == null) {
            realmConfig = new RealmConfiguration.Builder()
                    .schemaVersion(3L)
                    .migration(new FilmMigration())
                    .build();
        }
        return realmConfig;
    }

    public FilmRepository(Realm realm) {
        this.realm = realm;
    }


    public RealmResults<Picture> findPicturesByFilmId(Long filmId) {
        return realm.where(Picture.class)
                .equalTo("filmId", filmId)
                .findAll();
    }

    public void close() {
        realm.close();
    }

    public void savePicture(Picture picture) {
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(picture);
        realm.commitTransaction();
    }

    public Film findFilmById(Long filmId) {

        return realm.where(Film.class)
                .equalTo("id", filmId)
                .findFirst();
    }

    public Film createFilm() {
        realm.beginTransaction();
        // The id comes from the creation time in milliseconds, and the managed copy returned by
        // copyToRealm, not the new Film, is what later changes must go through.
        Film result = realm.copyToRealm(new Film(new Date()));
        realm.commitTransaction();

        return result;
    }

    public void runInTransaction(GrantedAction action) {
        realm.beginTransaction();
        action.run();
        realm.commitTransaction();
    }

    public RealmResults<Film> findDevelopedFilms() {
        return realm.where(Film.class)
                .equalTo("developed", true)
                .findAllSorted("creationDate", Sort.DESCENDING);
    }

    public List<Film> findReadyToRedevelop() {

        List<Film> result;

        try {

            result = realm.where(Film.class)
                    .equalTo("developed", false)
                    .equalTo("finished", true)
                    .beginGroup()
                    .equalTo("redeveloped", false).or()
                    .isNull("redeveloped")
                    .endGroup()
                    .findAll();
        } catch (Exception e) {
            System.out.println(e.getStackTrace());
            // On any query failure callers get an empty ArrayList instead of live RealmResults, so
            // they should rely only on the List interface.
            result = new ArrayList<>();
        }


        return result;
    }

    public List<Film> findRedevelopingFilms() {

        List<Film> result;

        try {

            // Narrower than findReadyToRedevelop: a redeveloped flag of false does not match here,
            // only null.
            result = realm.where(Film.class)
                    .equalTo("developed", false)
                    .equalTo("finished", true)
                    .isNull("redeveloped")
                    .findAll();
        } catch (Exception e) {
            e.printStackTrace();
            result = new ArrayList<>();
        }


        return result;
    }

    public void deletePicture(Long id) {

        Picture result = realm.where(Picture.class)
                .equalTo("id", id).findFirst();

        if (result !=  null) {
            realm.beginTransaction();
            result.deleteFromRealm();
            realm.commitTransaction();
        }
    }

    public void deletePicturesOfFilm(Long filmId) {

        RealmResults<Picture> pictures = findPicturesByFilmId(filmId);

        // Each picture's file path goes to PictureDetailsFragment.deleteFile before its record is
        // removed; no transaction is opened here.
        for (Picture picture : pictures) {
            PictureDetailsFragment.deleteFile(picture.getFilePath());
            picture.deleteFromRealm();
        }


    }

    public String refreshSummary(Long filmId) {
        Film film = findFilmById(filmId);
        List<Picture> pictures = findPicturesByFilmId(filmId);

        String summary = "";

        // With no pictures the summary becomes the empty string; otherwise it is the file path of
        // the first picture in query order.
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
            film.deleteFromRealm();
        }
    }

    public synchronized Long nextId() {
        Number id = realm.where(Picture.class).max("id");
        // Example: a highest stored id of 1234567899 gives 1234567900, and an empty table gives
        // 1234567890. Nothing is reserved, so two calls without saving a picture between them
        // return the same id.
        return id == null ? 1234567890l : id.longValue() + 1;
    }

    public boolean isOpen() {
        return !realm.isClosed();
    }

    public void reopen() {
        realm = Realm.getInstance(realmConfig);
    }

    public Realm getRealm() {
        return realm;
    }

    public List<Film> findNotRedevelopedFilms() {

        // Matches only an explicit false; films whose redeveloped flag is null are left out.
        return realm.where(Film.class)
                .equalTo("redeveloped", false)
                .findAll();

    }

    public Long countPicturesOfFilm(Long filmId) {
        return realm.where(Picture.class)
                .equalTo("filmId", filmId)
                .count();
    }

    public Picture findPictureById(Long pictureId) {

        return realm.where(Picture.class).equalTo("id", pictureId).findFirst();
    }
}
