/*
 * Wraps one open Realm and gathers the app's queries and writes for films and pictures. The
 * Context constructor initialises Realm, installs the shared configuration (schema version 3 with
 * RealmMigrationClass) as the default and opens it, while the Realm constructor only wraps a given
 * instance. Results are live Realm objects bound to this instance, usable on its thread and until
 * close. Some methods open their own write transaction, while others change managed objects
 * directly and must run inside one, for example through update.
 */
package com.solnedex.gudakpro.utils;

import android.content.Context;

import com.solnedex.gudakpro.main.fragments.PictureDetailsFragment;
import com.solnedex.gudakpro.models.Film;
import com.solnedex.gudakpro.models.Picture;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class RealmDB {
    private RealmConfiguration realmConfiguration;
    private Realm realm;

    public RealmDB(Context applicationContext) {
        // Realm.init must run before a configuration is built or an instance opened, so these
        // three steps keep this order.
        Realm.init(applicationContext);
        Realm.setDefaultConfiguration(getConfiguration());
        realm = Realm.getDefaultInstance();
    }

    public RealmDB copyIntance() {
        // Opens a separate Realm on the same configuration, which the copy keeps for reInit; the
        // caller must close it independently.
        RealmDB copy = new RealmDB(Realm.getInstance(getConfiguration()));
        copy.realmConfiguration = getConfiguration();
        return copy;
    }

    /**
     * Builds the configuration once per RealmDB and caches it; Realm calls the migration when a
     * stored file's schema version is below 3.
     */
    private RealmConfiguration getConfiguration() {
        if (realmConfiguration == null) {
            realmConfiguration = new RealmConfiguration.Builder()
                    .schemaVersion(3)
                    .migration(new RealmMigrationClass())
                    .build();
        }
        return realmConfiguration;
    }

    /**
     * Wraps an existing Realm; realmConfiguration stays null here, which affects reInit, unless
     * the caller sets it, as copyIntance does.
     */
    public RealmDB(Realm instance) {
        this.realm = instance;
    }

    public Collection<? extends Film> getFilmList(int limitCount) {
        return realm.where(Film.class).findAll();
    }

    /**
     * The results are live, so later writes to matching pictures show up in the returned list.
     */
    public RealmResults<Picture> getPictureListByFilm(Long id) {
        return realm.where(Picture.class).equalTo("filmId", id).findAll();
    }


    public void close() {
        realm.close();
    }

    /**
     * copyToRealmOrUpdate inserts the picture or overwrites the stored object with the same
     * primary key; the managed copy is not returned.
     */
    public void createPicture(Picture picture) {
        realm.beginTransaction();
        Picture picture1 = realm.copyToRealmOrUpdate(picture);
        realm.commitTransaction();
    }

    public Film getFilm(Long id) {
        return realm.where(Film.class).equalTo("id", id).findFirst();
    }

    /**
     * Stamps the new Film with the current Date and returns the managed copy, which from then on
     * may be changed only inside a transaction.
     */
    public Film createFilm() {
        realm.beginTransaction();
        Film filmObject = new Film(new Date());
        Film film = realm.copyToRealm(filmObject);
        realm.commitTransaction();
        return film;
    }

    /**
     * Runs action inside one write transaction so its changes to managed objects commit together;
     * Realm transactions cannot nest, so action must not call the methods here that open their
     * own.
     */
    public void update(OnBaseAction action) {
        realm.beginTransaction();
        action.onAction();
        realm.commitTransaction();
    }

    /**
     * Developed films, newest first by creationDate.
     */
    public RealmResults<Film> getDevelopedFilms() {
        return realm.where(Film.class).equalTo("developed", true).findAllSorted("creationDate", Sort.DESCENDING);
    }

    public List<Film> getAllFilmsWithPictures() {
        return realm.where(Film.class).isNotNull("firstPictureUrl").findAllSorted("creationDate", Sort.DESCENDING);
    }

    /**
     * Finished, undeveloped films whose redeveloped flag is false or null; a query error yields an
     * empty ArrayList instead of an exception.
     */
    public List<Film> getFilmListUnderAnyDevelopment() {
        List<Film> filmList = null;
        try {
            filmList = realm.where(Film.class)
                    .equalTo("developed", false)
                    .equalTo("finished", true)
                    .beginGroup()
                    .equalTo("redeveloped", false)
                    .or()
                    .isNull("redeveloped").endGroup().findAll();
        } catch (Exception exeption) {
            System.out.println(exeption.getStackTrace());
            filmList = new ArrayList<>();
        }
        return filmList;
    }

    /**
     * Narrower than getFilmListUnderAnyDevelopment: only a null redeveloped matches, so films with
     * redeveloped false are left out.
     */
    public List<Film> getFilmListUnderDevelopment() {
        List<Film> filmList = null;
        try {
            filmList = realm.where(Film.class)
                    .equalTo("developed", false)
                    .equalTo("finished", true)
                    .isNull("redeveloped")
                    .findAll();
        } catch (Exception exeption) {
            System.out.println(exeption.getStackTrace());
            filmList = new ArrayList<>();
        }
        return filmList;

    }

    /**
     * The lookup runs outside the transaction, and an unknown id changes nothing.
     */
    public void removePisture(Long pictureId) {
        Picture picture = realm.where(Picture.class).equalTo("id", pictureId).findFirst();
        if (picture != null) {
            realm.beginTransaction();
            picture.deleteFromRealm();
            realm.commitTransaction();
        }
    }

    /**
     * Asigna a la portada del negativo la url de la primera imagen del mismo
     * (o una cadena vacia si no tiene imagenes) y devuelve dicha url
     */
    public String changeFilmCover(Long filmId) {
        Film film = getFilm(filmId);
        List<Picture> pictures = getPictureListByFilm(filmId);
        String newCover = "";

        // Takes the first picture in the query's unsorted order; with no pictures the cover stays
        // the empty string.
        if (pictures.size() > 0) {
            newCover = pictures.get(0).getUrl();
        }

        // This changes a managed Film, so the caller must already hold a write transaction.
        film.setFirstPictureUrl(newCover);
        return newCover;
    }

    /**
     * deleteFromRealm also needs a write transaction held by the caller; an unknown id is ignored,
     * and the film's pictures are handled separately by removeFilmPicturesInTransaction.
     */
    public void removeFilm(Long id) {
        Film film = getFilm(id);
        if (film != null) {
            film.deleteFromRealm();
        }
    }

    /**
     * The next id is the current maximum plus one, e.g. 1234567895 gives 1234567896; with no
     * pictures max returns null and numbering starts at 1234567890. synchronized orders calls only
     * on this RealmDB object, and the id is not reserved until a picture carrying it is written.
     */
    public synchronized Long getNextPictureId() {
        Number pictureId = realm.where(Picture.class).max("id");
        return (pictureId == null) ? 1234567890L : pictureId.longValue() + 1;
    }

    /**
     * Turns false after close; reInit then opens a fresh instance.
     */
    public boolean isValid() {
        return !realm.isClosed();
    }

    public void reInit() {
        // On an instance wrapped from an existing Realm by a caller other than copyIntance,
        // realmConfiguration is null here, because getConfiguration is not called.
        realm = Realm.getInstance(realmConfiguration);
    }

    public Realm getRealm() {
        return realm;
    }

    public List<Film> getNotFinishedFilms() {
        return realm.where(Film.class).equalTo("finished", false).findAll();
    }

    /**
     * Only an exact false matches; films with a null redeveloped are excluded.
     */
    public List<Film> getFilmsInRedevelopment() {
        return realm.where(Film.class).equalTo("redeveloped", false).findAll();
    }

    /**
     * count yields a primitive long, boxed here for the return type.
     */
    public Long getPictureCountByFilm(Long filmId) {
        return realm.where(Picture.class).equalTo("filmId", filmId).count();
    }

    public Picture getPictureById(Long id) {
        return realm.where(Picture.class).equalTo("id", id).findFirst();
    }

    /**
     * For each picture of the film, passes its url to PictureDetailsFragment.removeFileFromOS and
     * deletes the record; the caller must already hold the write transaction.
     */
    public void removeFilmPicturesInTransaction(Long id) {
        List<Picture> items = getPictureListByFilm(id);
        for (Picture item : items) {
            PictureDetailsFragment.removeFileFromOS(item.getUrl());
            item.deleteFromRealm();
        }
    }
}
