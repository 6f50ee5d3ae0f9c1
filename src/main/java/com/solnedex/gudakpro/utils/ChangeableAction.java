/*
 * Mutable holder of one OnBaseAction, letting the callback be swapped after the holder is shared.
 */
package com.solnedex.gudakpro.utils;

public class ChangeableAction {
    OnBaseAction action;

    public void setAction(OnBaseAction action) {
        this.action = action;
    }

    public OnBaseAction getAction() {
        return this.action;
    }
}
