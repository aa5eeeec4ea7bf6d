/*
 * Stores the document under "document" when built, then gives the route's resource id and, each
 * time the arguments are asked for, a Bundle holding that document as a Parcelable.
 */
package app.identity;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import io.talbevo.sdk.core.domain.model.Document;

import java.util.HashMap;

/**
 * Navigation action from the progress screen to the help screen, carrying the document.
 */
public final class ActionDialogToHelp implements NavDirections {

    public final HashMap arguments = new HashMap();

    public ActionDialogToHelp(@NonNull Document document) {
        // A null document is refused here, at construction, with IllegalArgumentException.
        if (document == null) {
            throw new IllegalArgumentException("Argument \"document\" is marked as non-null but was passed a null value.");
        }
        arguments.put("document", document);
    }

    @Override
    public final int getActionId() {
        return R.id.action_dialog_to_help;
    }

    @SuppressWarnings("unchecked")
    @Override
    @NonNull
    public final Bundle getArguments() {
        // Each call builds a fresh Bundle from the map.
        Bundle __result = new Bundle();
        __result.putParcelable("document", (Document) arguments.get("document"));
        return __result;
    }
}
