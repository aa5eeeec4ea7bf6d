/*
 * Rebuilds the camera destination's arguments from a Bundle into a map and exposes them as a
 * non-null Document and a nullable Throwable. fromBundle validates that both keys exist and that
 * document is non-null before returning. The public no-arg constructor yields an empty map whose
 * getters return null. equals and hashCode compare the map contents, so instances read from
 * Bundles with equal values compare equal.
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

public final class CameraFragmentArgs implements NavArgs {

    public final HashMap arguments;

    public CameraFragmentArgs() {
        this.arguments = new HashMap();
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public static CameraFragmentArgs fromBundle(@NonNull Bundle bundle) {
        CameraFragmentArgs __result = new CameraFragmentArgs();
        // Setting the class loader lets the Bundle unmarshal app-defined Parcelable or
        // Serializable values such as Document. Without it, the lookups below can fail to resolve
        // the class.
        bundle.setClassLoader(CameraFragmentArgs.class.getClassLoader());
        if (bundle.containsKey("document")) {
            if (Parcelable.class.isAssignableFrom(Document.class) || Serializable.class.isAssignableFrom(Document.class)) {
                __result.arguments.put("document", (Document) bundle.get("document"));
            } else {
                throw new UnsupportedOperationException(Document.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
            }
        } else {
            throw new IllegalArgumentException("Required argument \"document\" is missing and does not have an android:defaultValue");
        }
        // A missing key and a key mapped to null are both rejected, so a returned instance always
        // has a non-null document.
        if ( __result.arguments.get("document") == null) {
            throw new IllegalArgumentException("Argument \"document\" is marked as non-null but was passed a null value.");
        }
        // Unlike document, error may be null, but its key must still be present.
        // ActionOutputFragmentToCameraFragment.getArguments writes it whenever its map holds the
        // key, which that class's constructor ensures.
        if (bundle.containsKey("error")) {
            if (Parcelable.class.isAssignableFrom(Throwable.class) || Serializable.class.isAssignableFrom(Throwable.class)) {
                __result.arguments.put("error", (Throwable) bundle.get("error"));
            } else {
                throw new UnsupportedOperationException(Throwable.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
            }
        } else {
            throw new IllegalArgumentException("Required argument \"error\" is missing and does not have an android:defaultValue");
        }
        return __result;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public final Document getDocument() {
        return (Document) arguments.get("document");
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public final Throwable getError() {
        return (Throwable) arguments.get("error");
    }

    @Override

    @SuppressWarnings("unchecked")
    public final boolean equals(@Nullable Object object) {
        if (this == object) {
            return true;
        } else if (object != null && CameraFragmentArgs.class == object.getClass()) {
            CameraFragmentArgs that = (CameraFragmentArgs) object;
            if (this.arguments.containsKey("document") != that.arguments.containsKey("document")) {
                return false;
            } else if (this.getDocument() != null ? !this.getDocument().equals(that.getDocument()) : that.getDocument() != null) {
                return false;
            } else if (this.arguments.containsKey("error") != that.arguments.containsKey("error")) {
                return false;
            } else {
                return this.getError() != null ? this.getError().equals(that.getError()) : that.getError() == null;
            }
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        int result = 31 + (this.getDocument() != null ? this.getDocument().hashCode() : 0);
        result = 31 * result + (this.getError() != null ? this.getError().hashCode() : 0);
        // Unlike the directions class, no action id is mixed in. For example, document hash d and
        // a null error give 31 * (31 + d).
        return result;
    }

    @Override
    @NonNull
    public final String toString() {
        return "CameraFragmentArgs{document=" + this.getDocument() + ", error=" + this.getError() + "}";
    }
}
