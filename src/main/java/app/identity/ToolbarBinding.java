package app.identity;

import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

/**
 * Binds the SDK's toolbar layout and its back button.
 */
public final class ToolbarBinding {
  @NonNull
  public final View rootView;

  @NonNull
  public final ImageButton backButton;

  private ToolbarBinding(@NonNull View rootView, @NonNull ImageButton backButton) {
    this.rootView = rootView;
    this.backButton = backButton;
  }

  @NonNull
  public static ToolbarBinding bind(@NonNull View rootView) {
    ImageButton backButton = ViewBindings.findChildViewById(rootView, R.id.btnBack);
    if (backButton == null) {
      String missingId = rootView.getResources().getResourceName(R.id.btnBack);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    return new ToolbarBinding(rootView, backButton);
  }
}
