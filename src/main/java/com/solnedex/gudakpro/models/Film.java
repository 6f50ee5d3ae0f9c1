/*
 * Persists one film roll as a Realm object and tracks its timeline. init stamps the creation time
 * and derives the primary key from it. initFinish records the end time, sets the finished flag and
 * fixes the development date at end time plus the express delay in seconds; develop and the
 * redevelopment setters mark later stages. Getters fall back to the current time or a computed
 * date when a stored date is missing. initFinish or setEndDate must run before any path that
 * reaches getEndDateWithDelay, because that method dereferences endDate.
 */
package com.solnedex.gudakpro.models;

import android.support.annotation.NonNull;

import com.solnedex.gudakpro.main.AppPreferences;
import com.solnedex.gudakpro.media.MediaUtils;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class Film extends RealmObject {

    /**
     * Equals the creation time in epoch milliseconds, so two films initialised in the same
     * millisecond get the same key.
     */
    @PrimaryKey
    private Long id;
    private Date creationDate;
    private Date endDate;
    private Date developmentDate;
    private Boolean finished = false;
    private Boolean developed = false;
    /**
     * Null until setRedeveloped is called, then true or false; getAnyDevelopmentDateWithDelay acts
     * only on false.
     */
    private Boolean redeveloped = null;
    private Date redevelopmentDate;
    private Date redevelopmentInitDate;
    private String firstPictureUrl;
    private boolean completed;

    public Film() {
    }

    public Film(Date now) {
        init(now);
    }

    public Long getId() {
        return id;
    }

    public void init(Date now) {
        this.setId(now.getTime());
        this.setCreationDate(now);
        this.setCompleted(false);
    }

    public void setEndDate(Date date) {
        this.endDate = date;
    }

    public Date getEndDate() {
        // An unset end date reads as the current time, so a film that is still running appears to
        // end now.
        return endDate == null ? new Date() : endDate;
    }

    public void setFirstPictureUrl(String url) {
        this.firstPictureUrl = url;
    }

    public String getFirstPictureUrl() {
        return firstPictureUrl;
    }

    public boolean mustBeDeveloped() {
        boolean must = false;
        if (endDate != null) {
            Date now = new Date();
            must = MediaUtils.computeRemainingTime(endDate.getTime(), AppPreferences.getExpressDevelopmentDelay()) < 0;
        }
        return must;
    }

    public void develop() {
        this.setDeveloped(true);
    }

    public void finish() {
        this.setFinished(true);
    }

    public void setDeveloped(boolean decelop) {
        this.developed = decelop;
    }

    public void setRedeveloped(boolean decelop) {
        this.redeveloped = decelop;
    }

    public Date getImagesLastChange() {
        return redevelopmentDate != null ? redevelopmentDate :  (creationDate != null ? creationDate : new Date());
    }

    public Date getRedevelopmentInitDate() {
        return redevelopmentInitDate;
    }

    public void setRedevelopmentDate(Date date) {
        this.redevelopmentDate = date;
    }

    public void setRedevelopmentInitDate(Date date) {
        this.redevelopmentInitDate = date;
    }

    public Date getAnyDevelopmentDateWithDelay() {

        // Only an explicit false takes this branch. redevelopmentInitDate must be set, and the
        // result is that time plus 180000 ms.
        if (redeveloped != null && !redeveloped) {
            if(AppPreferences.hasExpressLicense()){
                return new Date(redevelopmentInitDate.getTime() + TimeUnit.SECONDS.toMillis(180));
            } else {
                return new Date(redevelopmentInitDate.getTime() + TimeUnit.SECONDS.toMillis(180));
            }
        }

        return getDevelopmentDate();
    }

    @NonNull
    private Date getEndDateWithDelay() {
        return new Date(endDate.getTime() + TimeUnit.SECONDS.toMillis(AppPreferences.getExpressDevelopmentDelay()));
    }


    public boolean isDeveloped() {
        return developed;
    }

    public boolean isFinished() {
        return finished;
    }

    public void initDevelopmentDate() {
        this.setDevelopmentDate(getEndDateWithDelay());
    }

    public Date getDevelopmentDate() {
        // A stored date wins. Otherwise the date is recomputed from endDate and the current delay
        // preference, which throws if endDate is null.
        return this.developmentDate == null ? getEndDateWithDelay() : this.developmentDate;
    }

    public void initFinish(Date date) {
        this.setEndDate(date);
        this.finish();
        this.initDevelopmentDate();
    }

    public void setDevelopmentDate(Date date) {
        this.developmentDate = date;
    }

    public void updateDevelopmentDate() {
        this.setDevelopmentDate(getEndDateWithDelay());
    }

    public boolean isValidDevelopmentTime() {
        Date now = new Date();
        // Whole seconds between now and the development date, truncated toward zero. 5.9 s late
        // gives 5 and passes; 6.2 s late gives 6 and fails, so the window is just under ±6 s.
        long diff = (now.getTime() - getDevelopmentDate().getTime()) / 1000;
        return diff <= 5 && diff >= -5;
    }

    private void setId(Long id) {
        this.id = id;
    }

    private void setCreationDate(Date now) {
        this.creationDate = now;
    }

    private void setFinished(Boolean finished) {
        this.finished = finished;
    }

    private void setCompleted(boolean completed) {
        this.completed = completed;
    }
}
