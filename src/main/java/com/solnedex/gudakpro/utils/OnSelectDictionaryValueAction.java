/*
 * Selection callback receiving a Long key together with the chosen value of type E.
 */
package com.solnedex.gudakpro.utils;

public interface OnSelectDictionaryValueAction<E> {
    void onSelect(Long key, E item);
}
