/*
 * Packages the arguments for the navigation action R.id.action_output_fragment_to_camera_fragment:
 * a required Document and an optional Throwable. The constructor stores both in the arguments map.
 * getArguments copies them into a Bundle for the navigation component. The getters, equals,
 * hashCode and toString all read back through that same map.
 */
package app.identity;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavDirections;

import io.talbevo.sdk.core.domain.model.Document;

import java.io.Serializable;
import java.util.HashMap;

public final class ActionOutputFragmentToCameraFragment implements NavDirections {

    /**
     * Keys are "document" and "error". The constructor puts both, so an instance it builds holds
     * both keys even when error is null, and equals compares that key presence.
     */
    public final HashMap arguments = new HashMap();

    /**
     * A null document is rejected here with IllegalArgumentException, so it never reaches the map.
     * A null error is stored as an explicit null entry.
     */
    public ActionOutputFragmentToCameraFragment(@NonNull Document document, @Nullable Throwable error) {
        if (document == null) {
            throw new IllegalArgumentException("Argument \"document\" is marked as non-null but was passed a null value.");
        } else {
            arguments.put("document", document);
            this.arguments.put("error", error);
        }
    }

    @Override
    public final int getActionId() {
        return R.id.action_output_fragment_to_camera_fragment;
    }

    @SuppressWarnings("unchecked")
    @Override

    @NonNull
    public final Bundle getArguments() {
        Bundle __result = new Bundle();
        if (arguments.containsKey("document")) {
            Document document = (Document) arguments.get("document");
            // Which branch a non-null document takes depends on whether Document is Parcelable or
            // Serializable. A null value always goes through putParcelable, so the key is still
            // written.
            if (Parcelable.class.isAssignableFrom(Document.class) || document == null) {
                __result.putParcelable("document", Parcelable.class.cast(document));
            } else if (Serializable.class.isAssignableFrom(Document.class)) {
                __result.putSerializable("document",  Serializable.class.cast(document));
            } else {
                // Reached only for a non-null document whose type is neither Parcelable nor
                // Serializable, which a Bundle cannot carry.
                throw new UnsupportedOperationException(Document.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
            }
        }
        if (arguments.containsKey("error")) {
            Throwable error = (Throwable) arguments.get("error");
            // Throwable implements java.io.Serializable but not Parcelable, so a non-null error
            // takes putSerializable. A null error takes putParcelable with null, which leaves the
            // key present in the Bundle either way.
            if (Parcelable.class.isAssignableFrom(Throwable.class) || error == null) {
                __result.putParcelable("error", Parcelable.class.cast(error));
            } else if (Serializable.class.isAssignableFrom(Throwable.class)) {
                __result.putSerializable("error", Serializable.class.cast(error));
            } else {
                throw new UnsupportedOperationException(Throwable.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
            }
        }
        return __result;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public final Document getDocument() {
        return (Document) arguments.get("document");
    }

    @Nullable
    public final Throwable getError() {
        return (Throwable) arguments.get("error");
    }

    @SuppressWarnings("unchecked")
    @Override
    public final boolean equals(@Nullable Object object) {
        if (this == object) {
            return true;
        } else if (object != null && ActionOutputFragmentToCameraFragment.class == object.getClass()) {
            ActionOutputFragmentToCameraFragment that = (ActionOutputFragmentToCameraFragment) object;
            // Key presence is compared before values, so a map holding a null entry differs from
            // one lacking the key, even though both getters return null.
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
        // Worked example: document hash d and a null error give 31 + d, then 31 * (31 + d), then
        // 961 * (31 + d) + the action id.
        int result = 31 + (this.getDocument() != null ? this.getDocument().hashCode() : 0);
        result = 31 * result + (this.getError() != null ? this.getError().hashCode() : 0);
        return 31 * result + R.id.action_output_fragment_to_camera_fragment;
    }

    @Override
    @NonNull

    public final String toString() {
        return "ActionOutputFragmentToCameraFragment(actionId=" + R.id.action_output_fragment_to_camera_fragment + "){document=" + getDocument() + ", error=" + getError() + "}";
    }
}
