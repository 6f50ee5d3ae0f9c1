/*
 * Callback that delivers a single untyped value to its caller.
 */
package com.solnedex.gudakpro.media;

public interface ObjectCallback {
    void onValue(Object value);
}
