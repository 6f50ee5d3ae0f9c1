/*
 * Selection callback taking an untyped Object item, unlike the generic OnSelectAction.
 */
package com.solnedex.gudakpro.utils;

public interface OnSelectActionRemoveItem {
    void onSelect(Object item);
}
