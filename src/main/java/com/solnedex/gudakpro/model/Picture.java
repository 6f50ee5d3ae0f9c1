/*
 * Realm model for one photo, linked to its film by filmId, which FilmRepository matches against
 * Film ids. The full constructor fills the id, name, file path and film and stamps lastModifyDate
 * with the current time; the no-argument constructor leaves everything null, and finishedDate is
 * set only through its setter.
 */
package com.solnedex.gudakpro.model;

import io.realm.com_solnedex_gudakpro_model_PictureRealmProxyInterface;
import io.realm.RealmObject;

import java.util.Date;

public class Picture extends RealmObject implements com_solnedex_gudakpro_model_PictureRealmProxyInterface {


    /**
     * Supplied by the caller; nothing in this class generates it.
     */
    private Long id;
    private String name;
    private Long filmId;
    private String filePath;
    private Date lastModifyDate;
    private Date finishedDate;


    public Picture(Long id, String name, String filePath, Long filmId) {
        setId(id);
        realmSet$filePath(filePath);
        realmSet$name(name);
        // Set only at construction; no method here updates it later.
        realmSet$lastModifyDate(new Date());
        realmSet$filmId(filmId);
    }

    /**
     * Realm needs a public no-argument constructor to create and read objects; fields stay null
     * until set.
     */
    public Picture() {

    }


    public String getFilePath() {
        return realmGet$filePath();
    }

    public void setFinishedDate(Date finishedDate) {
        realmSet$finishedDate(finishedDate);
    }

    public void setId(Long id){
        this.id = id;
    }

    public Long getId() {

        return realmGet$id();
    }

    public String getName() {

        return realmGet$name();
    }

    public Date getLastModifyDate(){
        return realmGet$lastModifyDate();
    }

    public Date getFinishedDate() {
        return realmGet$finishedDate();
    }


    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$filmId(Long filmId) {
        this.filmId = filmId;
    }

    @Override
    public void realmSet$filePath(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public void realmSet$lastModifyDate(Date lastModifyDate) {
        this.lastModifyDate = lastModifyDate;
    }

    @Override
    public void realmSet$finishedDate(Date finishedDate) {
        this.finishedDate = finishedDate;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public Long realmGet$id() {
        return id;
    }

    @Override
    public Long realmGet$filmId() {
        return filmId;
    }

    @Override
    public String realmGet$filePath() {
        return filePath;
    }

    @Override
    public Date realmGet$lastModifyDate() {
        return lastModifyDate;
    }

    @Override
    public Date realmGet$finishedDate() {
        return finishedDate;
    }
}
