package app.identity;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import io.talbevo.sdk.core.domain.model.Document;

import java.util.HashMap;

/**
 * Navigation action from the permission screen to the camera screen, carrying the document and
 * no error.
 */
public final class ActionPermissionsToCameraFragment implements NavDirections {

    public final HashMap arguments = new HashMap();

    public ActionPermissionsToCameraFragment(@NonNull Document document) {
        if (document == null) {
            throw new IllegalArgumentException("Argument \"document\" is marked as non-null but was passed a null value.");
        }
        arguments.put("document", document);
    }

    @Override
    public final int getActionId() {
        return R.id.action_permissions_to_camera_fragment;
    }

    @SuppressWarnings("unchecked")
    @Override
    @NonNull
    public final Bundle getArguments() {
        Bundle __result = new Bundle();
        __result.putParcelable("document", (Document) arguments.get("document"));
        // "error" keeps its default, null; the camera's args require the key.
        __result.putSerializable("error", null);
        return __result;
    }
}
