/*
 * Generic callback invoked with one selected item of type E.
 */
package com.solnedex.gudakpro.utils;

public interface OnSelectAction<E> {
    void onSelect(E item);
}
