/*
 * Holds one string constant, the C2D_MESSAGE permission name, inside a nested permission class.
 */
package com.google.android.gms.identity;

public final class Manifest
{
    public static final class permission
    {

        public static final String C2D_MESSAGE = "com.welbelor.shotonlinem.google.permission.C2D_MESSAGE";

        public permission()
        {
        }
    }


    public Manifest()
    {
    }
}
