package app.identity;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavArgs;

import io.talbevo.sdk.core.domain.model.Document;

import java.util.HashMap;

/**
 * Navigation arguments for the upload screen: "document", and "error", the rejection of the last
 * upload, which may be null.
 */
public final class UploadFragmentArgs implements NavArgs {

    public final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    @NonNull
    public static UploadFragmentArgs fromBundle(@NonNull Bundle bundle) {
        UploadFragmentArgs __result = new UploadFragmentArgs();
        bundle.setClassLoader(UploadFragmentArgs.class.getClassLoader());
        Document document = bundle.getParcelable("document");
        if (document == null) {
            throw new IllegalArgumentException("Argument \"document\" is marked as non-null but was passed a null value.");
        }
        __result.arguments.put("document", document);
        __result.arguments.put("error", (Throwable) bundle.getSerializable("error"));
        return __result;
    }

    @NonNull
    public final Document getDocument() {
        return (Document) arguments.get("document");
    }

    @Nullable
    public final Throwable getError() {
        return (Throwable) arguments.get("error");
    }
}
