package com.solnedex.gudakpro.model;

import com.solnedex.gudakpro.main.AppPreferences;

import io.realm.f;
import io.realm.RealmObject;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Stored entity for one film roll. The Film(Date) constructor uses the creation time in
 * milliseconds as its id.
 */
public class Film extends RealmObject implements f {


    private Long id;

    private String summary;

    private Date creationDate;
    private Date developmentDate;

    private Boolean developed;
    private Boolean finished;
    private Boolean redeveloped;
    private Date redevelopmentDate;
    private Date redevelopmentInitDate;

    private Date expectedDate;

    private boolean locked;

    // Defaults: not developed, not finished, redevelopment unset
    public Film() {
        a(false);
        b(false);
        c(null);
    }

    public Film(Date creationDate) {
        a(false);
        b(false);
        c(null);
        setCreationDate(creationDate);
    }

    public Long getCreationMillis() {
        return o();
    }

    /**
     * The id is the creation time in milliseconds, so two films created in the same millisecond
     * share an id. The boolean literal picks the c(boolean) overload, which clears locked, not
     * redeveloped.
     */
    public void setCreationDate(Date creationDate) {
        setCreationMillis(creationDate.getTime());
        g(creationDate);
        c(false);
    }

    public void setDevelopmentDate(Date developmentDate) {
        h(developmentDate);
    }

    /**
     * Falls back to the current time when no development date is stored, so callers never get
     * null.
     */
    public Date getDevelopmentDate() {
        return r() == null ? new Date() : r();
    }

    public void setSummary(String summary) {
        b(summary);
    }

    public String getSummary() {
        return u();
    }


    public void markRedeveloped() {
        a(true);
    }

    public void markDeveloped() {
        b(true);
    }

    public void setFinished(boolean finished) {
        b(finished);
    }

    public void setRedeveloped(boolean redeveloped) {
        c(Boolean.valueOf(redeveloped));
    }

    /**
     * Prefers the redevelopment date, then the creation date, and finally now.
     */
    public Date getLatestDate() {
        if (w() != null) {
            return w();
        }
        if (q() != null) {
            return q();
        }

        return new Date();
    }

    public Date getRedevelopmentInitDate() {
        return x();
    }

    public void setRedevelopmentDate(Date redevelopmentDate) {
        i(redevelopmentDate);
    }

    public void setRedevelopmentInitDate(Date redevelopmentInitDate) {
        j(redevelopmentInitDate);
    }

    /**
     * When redeveloped is explicitly false, the deadline is the init date plus 180 seconds, and
     * the init date must then be non-null. When redeveloped is null or true, the expected date is
     * used.
     */
    public Date getRedevelopmentDeadline() {

        Date deadline;

        if (v() != null && !v()) {


            if (AppPreferences.hasExpressLicense()) {
                deadline = new Date(x().getTime() +
                        TimeUnit.SECONDS.toMillis(180));
            } else {
                deadline = new Date(x().getTime() +
                        TimeUnit.SECONDS.toMillis(180));
            }

        } else {
            deadline = getExpectedDate();
        }
        return deadline;
    }

    /**
     * Development date plus the configured express delay in seconds. It needs a non-null
     * development date; the public getter's fallback does not apply here.
     */
    private Date computeDueDate() {
        long delay;
        delay = AppPreferences.getExpressDevelopmentDelay();

        return new Date(r().getTime() +
                TimeUnit.SECONDS.toMillis(delay));
    }


    public boolean isFinished() {
        return t();
    }

    public boolean isDeveloped() {
        return s();
    }


    public void refreshExpectedDate() {
        k(computeDueDate());
    }

    /**
     * Computed on demand when nothing is stored; the result is not saved.
     */
    public Date getExpectedDate() {


        return y() == null ?
                computeDueDate() : y();
    }

    /**
     * The development date must be set before the expected date is recomputed, because that
     * computation reads it.
     */
    public void redevelop(Date developmentDate) {
        setDevelopmentDate(developmentDate);
        markDeveloped();
        refreshExpectedDate();
    }

    public void setExpectedDate(Date expectedDate){
        k(expectedDate);
    }

    public void resetExpectedDate(){

        setExpectedDate(computeDueDate());
    }

    // True when the expected date is within five seconds of now
    public boolean isDueNow(){

        // Integer division truncates toward zero, so the window is just under six seconds on each
        // side. For example, a difference of 5999 ms gives 5.
        long diff = (new Date().getTime() - getExpectedDate().getTime()) / 1000;

        return diff <= 5 && diff >= -5;
    }



    @Override
    public void a(Boolean developed) {
        this.developed = developed;
    }

    public void setCreationMillis(Long creationMillis) {
        this.id = creationMillis;
    }

    @Override
    public void b(Boolean finished) {
        this.finished = finished;
    }

    @Override
    public void b(String summary) {
        this.summary = summary;
    }

    @Override
    public void c(Boolean redeveloped) {
        this.redeveloped = redeveloped;
    }

    @Override
    public void c(boolean locked) {
        this.locked = locked;
    }

    @Override
    public void g(Date creationDate) {
        this.creationDate = creationDate;
    }

    @Override
    public void h(Date developmentDate) {
        this.developmentDate = developmentDate;
    }

    @Override
    public void i(Date redevelopmentDate) {
        this.redevelopmentDate = redevelopmentDate;
    }

    @Override
    public void j(Date redevelopmentInitDate) {
        this.redevelopmentInitDate = redevelopmentInitDate;
    }

    @Override
    public void k(Date expectedDate) {
        this.expectedDate = expectedDate;
    }

    @Override
    public Long o() {
        return id;
    }

    @Override
    public boolean p() {
        return locked;
    }

    @Override
    public Date q() {
        return creationDate;
    }

    @Override
    public Date r() {
        return developmentDate;
    }

    @Override
    public Boolean s() {
        return developed;
    }

    @Override
    public Boolean t() {
        return finished;
    }

    @Override
    public String u() {
        return summary;
    }

    @Override
    public Boolean v() {
        return redeveloped;
    }

    @Override
    public Date w() {
        return redevelopmentDate;
    }

    @Override
    public Date x() {
        return redevelopmentInitDate;
    }

    @Override
    public Date y() {
        return expectedDate;
    }
}
