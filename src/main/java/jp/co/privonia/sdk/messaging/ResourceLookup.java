package jp.co.privonia.sdk.messaging;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Finds the SDK's resources by name in the host app's package, so no generated R class is needed.
 */
class ResourceLookup {

    static int getIdentifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    static String getString(Context context, String name) {
        return context.getString(getIdentifier(context, name, "string"));
    }

    static View inflateLayout(Context context, String name) {
        return LayoutInflater.from(context).inflate(getIdentifier(context, name, "layout"), null);
    }

    static View findView(Context context, View parent, String name) {
        return parent.findViewById(getIdentifier(context, name, "id"));
    }
}
