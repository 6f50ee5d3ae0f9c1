/*
 * Action run once a required permission is available, or as a transaction body.
 */
package com.solnedex.gudakpro.media;

public interface GrantedAction {
    void run();
}
