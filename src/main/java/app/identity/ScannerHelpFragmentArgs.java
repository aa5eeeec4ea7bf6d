/*
 * Rebuilds the single required Document argument of its destination from a navigation Bundle and
 * exposes it through getDocument. fromBundle validates the key and rejects null before returning.
 * The public constructor leaves the map empty, in which case getDocument returns null. equals,
 * hashCode and toString derive solely from the stored document.
 */
package app.identity;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavArgs;

import io.talbevo.sdk.core.domain.model.Document;

import java.io.Serializable;
import java.util.HashMap;

public final class ScannerHelpFragmentArgs implements NavArgs {

    public final HashMap arguments = new HashMap();

    public ScannerHelpFragmentArgs() {
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public static ScannerHelpFragmentArgs fromBundle(@NonNull Bundle bundle) {
        ScannerHelpFragmentArgs __result = new ScannerHelpFragmentArgs();
        // The class loader is set before any lookup so the Bundle can resolve the Document class
        // when unmarshalling.
        bundle.setClassLoader(ScannerHelpFragmentArgs.class.getClassLoader());
        if (bundle.containsKey("document")) {
            if (Parcelable.class.isAssignableFrom(Document.class) || Serializable.class.isAssignableFrom(Document.class)) {
                __result.arguments.put("document", (Document) bundle.get("document"));
            } else {
                throw new UnsupportedOperationException(Document.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
            }
        } else {
            throw new IllegalArgumentException("Required argument \"document\" is missing and does not have an android:defaultValue");
        }
        // A missing key and a null value both end in IllegalArgumentException, so a returned
        // instance always holds a non-null document.
        if ( __result.arguments.get("document") == null) {
            throw new IllegalArgumentException("Argument \"document\" is marked as non-null but was passed a null value.");
        }
        return __result;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public final Document getDocument() {
        return (Document) arguments.get("document");
    }

    @SuppressWarnings("unchecked")
    @Override
    public final boolean equals(@Nullable Object object) {
        if (this == object) {
            return true;
        } else if (object != null && ScannerHelpFragmentArgs.class == object.getClass()) {
            ScannerHelpFragmentArgs that = (ScannerHelpFragmentArgs) object;
            // Key presence is checked first, so an empty map and a map with a null document entry
            // differ even though getDocument returns null for both.
            if (this.arguments.containsKey("document") != that.arguments.containsKey("document")) {
                return false;
            } else {
                return this.getDocument() != null ? this.getDocument().equals(that.getDocument()) : that.getDocument() == null;
            }
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        // For example, a document with hash 5 gives 36, and an empty map gives 31.
        return 31 + (this.getDocument() != null ? this.getDocument().hashCode() : 0);
    }

    @Override
    @NonNull
    public final String toString() {
        return "ScannerHelpFragmentArgs{document=" + this.getDocument() + "}";
    }
}
