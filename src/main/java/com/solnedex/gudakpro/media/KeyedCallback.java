/*
 * Callback delivering a value of type E together with its Long key.
 */
package com.solnedex.gudakpro.media;

public interface KeyedCallback<E> {
    void onKeyed(Long key, E value);
}
