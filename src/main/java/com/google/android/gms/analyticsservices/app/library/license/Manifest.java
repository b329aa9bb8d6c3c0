/*
 * Exposes one permission name as a string constant that other code can reference.
 */
package com.google.android.gms.analyticsservices.app.library.license;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.example.gameapp.permission.C2D_MESSAGE";
    }
}
