/*
 * Stores one picture as a Realm object, with a filtered and an unfiltered image URL and the id of
 * its film, which matches a Film primary key. The full constructor stamps the creation time; the
 * last-modify date stays null until it is set.
 */
package com.solnedex.gudakpro.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class Picture extends RealmObject {

    @PrimaryKey
    private Long id;
    private String url;
    private String urlNoFilter;
    private Long filmId;
    private Date creationDate;
    private Date lastModifyDate;

    public Picture(Long id, String urlNoFilter, String url, Long filmId) {
        setId(id);
        setUrl(url);
        setUrlNoFilter(urlNoFilter);
        setCreationDate(new Date());
        setFilmId(filmId);
    }

    /**
     * Realm uses this no-argument constructor when it creates instances on read, and it leaves
     * every field unset.
     */
    public Picture() {}

    private void setId(Long id) {
        this.id = id;
    }

    private void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public Long getId() {
        return id;
    }

    private void setUrlNoFilter(String urlNoFilter) {
        this.urlNoFilter = urlNoFilter;
    }

    public String getUrlNoFilter() {
        return urlNoFilter;
    }

    public void setFilmId(Long filmId) {
        this.filmId = filmId;
    }
    private void setCreationDate(Date now) {
        this.creationDate = now;
    }

    public Date getCreationDate() {
        return this.creationDate;
    }
    public Date getLastModifyDate() {
        Date date = lastModifyDate;
        return date;
    }
    public void setLastModifyDate(Date date) {
        this.lastModifyDate = date;
    }
}
