/*
 * Posts a Runnable to run later on the main looper, whichever thread calls it.
 */
package jp.co.privonia.sdk.messaging;

import android.os.Handler;
import android.os.Looper;

class MainThread {

    static void post(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }
}
