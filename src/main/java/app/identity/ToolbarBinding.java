/*
 * Wraps an inflated toolbar view. bind looks up the back button, then the right-hand text button,
 * among the root's children and returns a binding holding both. If either is absent, it throws
 * NullPointerException naming that view's resource. The constructor is private, so bind is the
 * only way to create one.
 */
package app.identity;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

/**
 * Binds the SDK's toolbar layout: its back button and the text button on the right (skip).
 */
public final class ToolbarBinding {
  @NonNull
  public final View rootView;

  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final TextView btnRight;

  private ToolbarBinding(@NonNull View rootView, @NonNull ImageButton backButton,
      @NonNull TextView btnRight) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.btnRight = btnRight;
  }

  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ToolbarBinding bind(@NonNull View rootView) {
    // id is reassigned before each lookup, so after a failure it holds the id of the first view
    // that was not found.
    int id = R.id.btnBack;
    ImageButton backButton = ViewBindings.findChildViewById(rootView, id);
    if (backButton != null) {
      id = R.id.btnRight;
      TextView btnRight = ViewBindings.findChildViewById(rootView, id);
      if (btnRight != null) {
        return new ToolbarBinding(rootView, backButton, btnRight);
      }
    }
    // The back button is checked first, so if both views are missing, only btnBack is named.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
