/*
 * Declares paired getter and setter methods for six picture fields: id, url, urlNoFilter, creation
 * and last-modify dates, and filmId.
 */
package io.realm;

import java.util.Date;

public interface PictureRealmProxyInterface {
    /**
     * Ids use boxed Long, so they may hold null, unlike primitive long.
     */
    public Long realmGet$id();
    public void realmSet$id(Long value);
    public String realmGet$url();
    public void realmSet$url(String value);
    public Date realmGet$creationDate();
    public void realmSet$creationDate(Date value);
    public Date realmGet$lastModifyDate();
    public void realmSet$lastModifyDate(Date value);
    public String realmGet$urlNoFilter();
    public void realmSet$urlNoFilter(String value);
    public Long realmGet$filmId();
    public void realmSet$filmId(Long value);
}
