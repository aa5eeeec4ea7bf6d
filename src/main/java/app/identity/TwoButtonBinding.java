package app.identity;

import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

/**
 * Holds the views of a two-button bar. All four are passed in already resolved and must be
 * non-null.
 */
public final class TwoButtonBinding {
  @NonNull
  public final RelativeLayout root;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final Button confirmButton;

  @NonNull
  public final RelativeLayout buttonBar;

  public TwoButtonBinding(@NonNull RelativeLayout root, @NonNull Button cancelButton,
      @NonNull Button confirmButton, @NonNull RelativeLayout buttonBar) {
    this.root = root;
    this.cancelButton = cancelButton;
    this.confirmButton = confirmButton;
    this.buttonBar = buttonBar;
  }

}
