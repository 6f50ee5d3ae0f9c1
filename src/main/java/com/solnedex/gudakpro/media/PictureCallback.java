package com.solnedex.gudakpro.media;

/**
 * Reports the film that was picked in a list.
 */
public interface PictureCallback {
    void onFilmSelected(Long filmId, Long developmentDate, String coverPath, Boolean undeveloped);
}
