package app.identity;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import io.talbevo.sdk.scanner.domain.model.Scan;

import java.util.HashMap;

/**
 * Navigation action from the upload screen to the output screen, carrying the scan with the PDF.
 */
public final class UploadToOutputDirections implements NavDirections {

    public final HashMap arguments = new HashMap();

    public UploadToOutputDirections(@NonNull Scan scan) {
        if (scan == null) {
            throw new IllegalArgumentException("Argument \"scan\" is marked as non-null but was passed a null value.");
        }
        arguments.put("scan", scan);
    }

    @Override
    public final int getActionId() {
        return R.id.action_upload_to_output_fragment;
    }

    @SuppressWarnings("unchecked")
    @Override
    @NonNull
    public final Bundle getArguments() {
        Bundle __result = new Bundle();
        __result.putSerializable("scan", (Scan) arguments.get("scan"));
        return __result;
    }
}
