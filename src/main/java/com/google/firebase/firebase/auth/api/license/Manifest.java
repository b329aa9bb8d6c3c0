/*
 * Declares a permission name constant; as a static final String, its value is inlined into
 * callers.
 */
package com.google.firebase.firebase.auth.api.license;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.example.gameapp.permission.C2D_MESSAGE";
    }
}
