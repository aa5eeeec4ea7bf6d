/*
 * Keeps the form's submit Button, its LinearLayout container, its title TextView and the nested
 * toolbar binding as final fields, with the LinearLayout root returned only by getRoot().
 */
package app.identity;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * Holds the views of the lookup form layout (fragment_lookup_form).
 */
public final class LookupFormBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnSubmit;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final TextView title;

  /**
   * The toolbar is a binding of its own rather than a view, so its views are reached through it.
   */
  @NonNull
  public final ToolbarBinding toolbar;

  public LookupFormBinding(@NonNull LinearLayout rootView, @NonNull Button btnSubmit,
      @NonNull LinearLayout container, @NonNull TextView title, @NonNull ToolbarBinding toolbar) {
    this.rootView = rootView;
    this.btnSubmit = btnSubmit;
    this.container = container;
    this.title = title;
    this.toolbar = toolbar;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }
}
