/*
 * Rebuilds the output screen's arguments from a Bundle. fromBundle rejects a missing or null
 * "scan" and stores it in a map that getScan reads back and casts.
 */
package app.identity;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;

import io.talbevo.sdk.scanner.domain.model.Scan;

import java.util.HashMap;

/**
 * Navigation arguments for the output screen: the scan to send, under "scan".
 */
public final class OutputFragmentArgs implements NavArgs {

    public final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    @NonNull
    public static OutputFragmentArgs fromBundle(@NonNull Bundle bundle) {
        OutputFragmentArgs __result = new OutputFragmentArgs();
        // The class loader is set first so the Serializable Scan can be deserialized with this
        // class's loader.
        bundle.setClassLoader(OutputFragmentArgs.class.getClassLoader());
        if (!bundle.containsKey("scan")) {
            throw new IllegalArgumentException("Required argument \"scan\" is missing and does not have an android:defaultValue");
        }
        // A value under "scan" that is not a Scan throws ClassCastException here.
        Scan scan = (Scan) bundle.getSerializable("scan");
        if (scan == null) {
            throw new IllegalArgumentException("Argument \"scan\" is marked as non-null but was passed a null value.");
        }
        __result.arguments.put("scan", scan);
        return __result;
    }

    @NonNull
    public final Scan getScan() {
        return (Scan) arguments.get("scan");
    }
}
