/*
 * Holds the SDK version string and returns it through a single getter.
 */
package jp.co.privonia.sdk.internal;

public class PrivoniaInternalValues {
    private static final String SDK_VERSION = "MA_1.0.5";

    public static String getSdkVersion() {
        return SDK_VERSION;
    }
}
