/*
 * Holds the C2D_MESSAGE permission name as a constant, nested like Android's generated Manifest
 * class.
 */
package com.welbelor.mocaa.unityplugin;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.welbelor.shotonlinem.google.permission.C2D_MESSAGE";
    }
}
