/*
 * Selection callback carrying a film id plus one picture's id, url and boxed state flag.
 */
package com.solnedex.gudakpro.utils;

public interface OnSelectFilmAction {
    void onSelect(Long filmId, Long pictureId, String pictureUrl, Boolean pictureState);
}
