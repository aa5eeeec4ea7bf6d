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
  public final Button button;

  @NonNull
  public final Button detectedButton;

  @NonNull
  public final RelativeLayout twoButtonBar;

  public TwoButtonBinding(@NonNull RelativeLayout root, @NonNull Button button,
      @NonNull Button detectedButton, @NonNull RelativeLayout twoButtonBar) {
    this.root = root;
    this.button = button;
    this.detectedButton = detectedButton;
    this.twoButtonBar = twoButtonBar;
  }

}
