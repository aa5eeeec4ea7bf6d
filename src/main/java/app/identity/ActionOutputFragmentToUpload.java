package app.identity;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavDirections;

import io.talbevo.sdk.core.domain.model.Document;

import java.util.HashMap;

/**
 * Navigation action from the output screen back to the upload screen, carrying the document and
 * the error of the rejected upload (or null).
 */
public final class ActionOutputFragmentToUpload implements NavDirections {

    public final HashMap arguments = new HashMap();

    public ActionOutputFragmentToUpload(@NonNull Document document, @Nullable Throwable error) {
        if (document == null) {
            throw new IllegalArgumentException("Argument \"document\" is marked as non-null but was passed a null value.");
        }
        arguments.put("document", document);
        arguments.put("error", error);
    }

    @Override
    public final int getActionId() {
        return R.id.action_output_fragment_to_upload;
    }

    @SuppressWarnings("unchecked")
    @Override
    @NonNull
    public final Bundle getArguments() {
        Bundle __result = new Bundle();
        __result.putParcelable("document", (Document) arguments.get("document"));
        // Throwable is Serializable, not Parcelable.
        __result.putSerializable("error", (Throwable) arguments.get("error"));
        return __result;
    }
}
