/*
 * Holds the C2D_MESSAGE permission name as one string constant.
 */
package com.solnedex.gudakpro;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.solnedex.gudakpro.permission.C2D_MESSAGE";
    }
}
