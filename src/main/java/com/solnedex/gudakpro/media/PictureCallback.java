package com.solnedex.gudakpro.media;

/**
 * Reports the outcome of saving a picture for a film.
 */
public interface PictureCallback {
    void onPictureSaved(Long filmId, Long pictureId, String filePath, Boolean success);
}
