/*
 * Provides the C2D_MESSAGE permission name as a compile-time constant string.
 */
package com.google.android.gms.tagmanager.legacy.license;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.example.gameapp.permission.C2D_MESSAGE";
    }
}
