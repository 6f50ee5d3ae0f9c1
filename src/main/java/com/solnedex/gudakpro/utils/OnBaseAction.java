/*
 * Parameterless callback, run for example inside RealmDB.update or after a permission check.
 */
package com.solnedex.gudakpro.utils;

public interface OnBaseAction {
    void onAction();
}
