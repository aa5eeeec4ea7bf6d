/*
 * Holds the progress dialog's views. inflate casts the layout's root to RelativeLayout and
 * requires only the message text view, throwing with that view's resource name when it is absent.
 */
package app.identity;

import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

/**
 * Holds the views of the progress dialog layout.
 */
public final class ProgressDialogBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout dialogContentLayout;

  @NonNull
  public final TextView tvMessage;

  public ProgressDialogBinding(@NonNull RelativeLayout rootView, @NonNull RelativeLayout dialogContentLayout,
      @NonNull TextView tvMessage) {
    this.rootView = rootView;
    this.dialogContentLayout = dialogContentLayout;
    this.tvMessage = tvMessage;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProgressDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Because the parent is null, the caller has to attach the returned root itself.
    RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.uq_core_fragment_custom_progress_dialog, null, false);
    TextView tvMessage = ViewBindings.findChildViewById(view, R.id.tvMessage);
    if (tvMessage == null) {
      throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.tvMessage));
    }
    // The root is passed twice, so dialogContentLayout and getRoot refer to the same view.
    return new ProgressDialogBinding(view, view, tvMessage);
  }
}
