/*
 * Callback taking a boxed Boolean, which can therefore also be null.
 */
package com.solnedex.gudakpro.utils;

public interface OnBaseCheckedAction {
    void onAction(Boolean value);
}
