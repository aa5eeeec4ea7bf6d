package app.identity;

import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

/**
 * Binds the screens' toolbar: the back button and the text button on the right (skip).
 */
public final class ToolbarBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final TextView btnRight;

  public ToolbarBinding(@NonNull RelativeLayout rootView, @NonNull ImageButton btnBack,
      @NonNull TextView btnRight) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnRight = btnRight;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ToolbarBinding bind(@NonNull View rootView) {
    int id = R.id.btnBack;
    ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
    if (btnBack != null) {
      id = R.id.btnRight;
      TextView btnRight = ViewBindings.findChildViewById(rootView, id);
      if (btnRight != null) {
        return new ToolbarBinding((RelativeLayout) rootView, btnBack, btnRight);
      }
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
