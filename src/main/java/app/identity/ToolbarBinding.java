package app.identity;

import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

/**
 * Holds the views of the toolbar layout (uq_core_toolbar) that screens include under the id toolbar.
 */
public final class ToolbarBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageButton backButton;

  private ToolbarBinding(@NonNull View rootView, @NonNull ImageButton backButton) {
    this.rootView = rootView;
    this.backButton = backButton;
  }

  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ToolbarBinding bind(@NonNull View rootView) {
    ImageButton backButton = ViewBindings.findChildViewById(rootView, R.id.btnBack);
    if (backButton == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.btnBack));
    }
    return new ToolbarBinding(rootView, backButton);
  }
}
