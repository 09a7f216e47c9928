/*
 * Exposes one permission name as a constant, nested under permission.
 */
package com.welbelor.mocaa;

/**
 * All common permissions
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.welbelor.shotonlinem.google.permission.C2D_MESSAGE";
    }
}
