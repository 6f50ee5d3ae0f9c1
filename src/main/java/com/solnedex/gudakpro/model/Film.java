/*
 * Realm model for a roll of film, tracking its creation, development and redevelopment times and
 * the flags that move it through those states. Fields are read and written through the realmGet$
 * and realmSet$ accessors. The expected development date is the development date plus an express
 * delay from AppPreferences, either stored by refreshExpectedDate or computed on each read, and it
 * also serves as the redevelopment deadline unless redeveloped is an explicit false.
 */
package com.solnedex.gudakpro.model;

import com.solnedex.gudakpro.main.AppPreferences;

import io.realm.com_solnedex_gudakpro_model_FilmRealmProxyInterface;
import io.realm.RealmObject;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class Film extends RealmObject implements com_solnedex_gudakpro_model_FilmRealmProxyInterface {


    private Long id;

    private String summary;

    private Date creationDate;
    private Date developmentDate;

    private Boolean developed;
    private Boolean finished;
    /**
     * Three-valued: null until setRedeveloped is called, and the repository queries and
     * getRedevelopmentDeadline treat null and false differently.
     */
    private Boolean redeveloped;
    private Date redevelopmentDate;
    private Date redevelopmentInitDate;

    private Date expectedDate;

    /**
     * Reset to false whenever setCreationDate runs.
     */
    private boolean locked;

    // Defaults: not developed, not finished, redevelopment unset
    public Film() {
        realmSet$developed(false);
        realmSet$finished(false);
        realmSet$redeveloped(null);
    }

    public Film(Date creationDate) {
        realmSet$developed(false);
        realmSet$finished(false);
        realmSet$redeveloped(null);
        // Also sets the id from the creation time and clears locked, through setCreationDate.
        setCreationDate(creationDate);
    }

    public Long getCreationMillis() {
        return realmGet$id();
    }

    /**
     * The id is the creation time in milliseconds, so two films created in the same millisecond
     * share an id.
     */
    public void setCreationDate(Date creationDate) {
        setCreationMillis(creationDate.getTime());
        realmSet$creationDate(creationDate);
        realmSet$locked(false);
    }

    public void setDevelopmentDate(Date developmentDate) {
        realmSet$developmentDate(developmentDate);
    }

    public Date getDevelopmentDate() {
        // When unset this returns a new current Date on each call, so the value drifts between
        // reads and is never stored.
        return realmGet$developmentDate() == null ? new Date() : realmGet$developmentDate();
    }

    public void setSummary(String summary) {
        realmSet$summary(summary);
    }

    public String getSummary() {
        return realmGet$summary();
    }


    public void markDeveloped() {
        realmSet$developed(true);
    }

    public void markFinished() {
        realmSet$finished(true);
    }

    public void setFinished(boolean finished) {
        realmSet$finished(finished);
    }

    public void setRedeveloped(boolean redeveloped) {
        // Always stores a non-null Boolean; only realmSet$redeveloped can put null back.
        realmSet$redeveloped(Boolean.valueOf(redeveloped));
    }

    public Date getLatestDate() {
        // Preference order: redevelopmentDate, then creationDate, then the current time.
        if (realmGet$redevelopmentDate() != null) {
            return realmGet$redevelopmentDate();
        }
        if (realmGet$creationDate() != null) {
            return realmGet$creationDate();
        }

        return new Date();
    }

    public Date getRedevelopmentInitDate() {
        return realmGet$redevelopmentInitDate();
    }

    public void setRedevelopmentDate(Date redevelopmentDate) {
        realmSet$redevelopmentDate(redevelopmentDate);
    }

    public void setRedevelopmentInitDate(Date redevelopmentInitDate) {
        realmSet$redevelopmentInitDate(redevelopmentInitDate);
    }

    public Date getRedevelopmentDeadline() {

        Date deadline;

        // Only an explicit false takes this branch, and it then needs redevelopmentInitDate to be
        // set or the getTime call throws NullPointerException. An init time of t ms gives a
        // deadline of t + 180000 ms in either license case.
        if (realmGet$redeveloped() != null && !realmGet$redeveloped()) {


            if (AppPreferences.hasExpressLicense()) {
                deadline = new Date(realmGet$redevelopmentInitDate().getTime() +
                        TimeUnit.SECONDS.toMillis(180));
            } else {
                deadline = new Date(realmGet$redevelopmentInitDate().getTime() +
                        TimeUnit.SECONDS.toMillis(180));
            }

        } else {
            // Null or true flags fall back to the expected development date.
            deadline = getExpectedDate();
        }
        return deadline;
    }

    private Date computeDueDate() {
        // Reads the raw developmentDate, so it throws NullPointerException when none is set,
        // unlike getDevelopmentDate. With a delay of 3600 seconds, a development at t ms is due at
        // t + 3600000 ms.
        return new Date(realmGet$developmentDate().getTime() +
                TimeUnit.SECONDS.toMillis(AppPreferences.getExpressDevelopmentDelay()));
    }


    public boolean isFinished() {
        // Unboxes the stored Boolean, so a null flag throws NullPointerException; both
        // constructors set it to false.
        return realmGet$finished();
    }

    public boolean isDeveloped() {
        return realmGet$developed();
    }


    public void refreshExpectedDate() {
        realmSet$expectedDate(computeDueDate());
    }

    public Date getExpectedDate() {


        // A missing stored date is computed on each read and not saved, so it follows later
        // changes to developmentDate until refreshExpectedDate or resetExpectedDate stores one.
        return realmGet$expectedDate() == null ?
                computeDueDate() : realmGet$expectedDate();
    }

    public void redevelop(Date developmentDate) {
        // Order matters: the development date must be set before refreshExpectedDate, which
        // computes the due date from it. The redeveloped flags are not changed here.
        setDevelopmentDate(developmentDate);
        markFinished();
        refreshExpectedDate();
    }

    public void setExpectedDate(Date expectedDate){
        realmSet$expectedDate(expectedDate);
    }

    public void resetExpectedDate(){

        setExpectedDate(computeDueDate());
    }

    // True when the expected date is within five seconds of now
    public boolean isDueNow(){

        // Whole seconds, truncated toward zero: a 5999 ms gap gives 5 and counts as due, while
        // 6000 ms gives 6 and does not, in either direction.
        long diff = (new Date().getTime() - getExpectedDate().getTime()) / 1000;

        return diff <= 5 && diff >= -5;
    }



    @Override
    public void realmSet$developed(Boolean developed) {
        this.developed = developed;
    }

    public void setCreationMillis(Long creationMillis) {
        this.id = creationMillis;
    }

    @Override
    public void realmSet$finished(Boolean finished) {
        this.finished = finished;
    }

    @Override
    public void realmSet$summary(String summary) {
        this.summary = summary;
    }

    @Override
    public void realmSet$redeveloped(Boolean redeveloped) {
        this.redeveloped = redeveloped;
    }

    @Override
    public void realmSet$locked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public void realmSet$creationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    @Override
    public void realmSet$developmentDate(Date developmentDate) {
        this.developmentDate = developmentDate;
    }

    @Override
    public void realmSet$redevelopmentDate(Date redevelopmentDate) {
        this.redevelopmentDate = redevelopmentDate;
    }

    @Override
    public void realmSet$redevelopmentInitDate(Date redevelopmentInitDate) {
        this.redevelopmentInitDate = redevelopmentInitDate;
    }

    @Override
    public void realmSet$expectedDate(Date expectedDate) {
        this.expectedDate = expectedDate;
    }

    @Override
    public Long realmGet$id() {
        return id;
    }

    @Override
    public boolean realmGet$locked() {
        return locked;
    }

    @Override
    public Date realmGet$creationDate() {
        return creationDate;
    }

    @Override
    public Date realmGet$developmentDate() {
        return developmentDate;
    }

    @Override
    public Boolean realmGet$developed() {
        return developed;
    }

    @Override
    public Boolean realmGet$finished() {
        return finished;
    }

    @Override
    public String realmGet$summary() {
        return summary;
    }

    @Override
    public Boolean realmGet$redeveloped() {
        return redeveloped;
    }

    @Override
    public Date realmGet$redevelopmentDate() {
        return redevelopmentDate;
    }

    @Override
    public Date realmGet$redevelopmentInitDate() {
        return redevelopmentInitDate;
    }

    @Override
    public Date realmGet$expectedDate() {
        return expectedDate;
    }
}
