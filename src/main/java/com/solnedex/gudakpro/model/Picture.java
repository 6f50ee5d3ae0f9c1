package com.solnedex.gudakpro.model;

import io.realm.l;
import io.realm.RealmObject;

import java.util.Date;

/**
 * Stored picture that belongs to a film through filmId.
 */
public class Picture extends RealmObject implements l {


    private Long id;
    private String name;
    private Long filmId;
    private String filePath;
    private Date lastModifyDate;
    private Date finishedDate;


    /**
     * lastModifyDate is stamped with the construction time. finishedDate stays null until it is
     * set.
     */
    public Picture(Long id, String name, String filePath, Long filmId) {
        setId(id);
        b(filePath);
        a(name);
        b(new Date());
        b(filmId);
    }

    /**
     * No-argument constructor, kept for the persistence layer.
     */
    public Picture() {

    }


    public String getFilePath() {
        return i();
    }

    public void setFinishedDate(Date finishedDate) {
        c(finishedDate);
    }

    public void setId(Long id){
        this.id = id;
    }

    /**
     * Returns the stored id, which may be null on an instance built with the empty constructor.
     */
    public Long getId() {

        return g();
    }

    public String getName() {

        return f();
    }

    public Date getLastModifyDate(){
        return j();
    }

    public Date getFinishedDate() {
        return k();
    }


    @Override
    public void a(String name) {
        this.name = name;
    }

    @Override
    public void b(Long filmId) {
        this.filmId = filmId;
    }

    @Override
    public void b(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public void b(Date lastModifyDate) {
        this.lastModifyDate = lastModifyDate;
    }

    @Override
    public void c(Date finishedDate) {
        this.finishedDate = finishedDate;
    }

    @Override
    public String f() {
        return name;
    }

    @Override
    public Long g() {
        return id;
    }

    @Override
    public Long h() {
        return filmId;
    }

    @Override
    public String i() {
        return filePath;
    }

    @Override
    public Date j() {
        return lastModifyDate;
    }

    @Override
    public Date k() {
        return finishedDate;
    }
}
