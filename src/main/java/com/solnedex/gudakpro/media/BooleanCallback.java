/*
 * Single-method callback that hands a Boolean result, possibly null, back to its caller.
 */
package com.solnedex.gudakpro.media;

public interface BooleanCallback {
    void onResult(Boolean result);
}
