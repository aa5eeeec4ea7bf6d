/*
 * Holds typed references to a RelativeLayout root, a consent Button, a decline Button and a
 * RelativeLayout frame. It only stores what the constructor receives and performs no view lookups.
 */
package app.identity;

import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

public final class TwoButtonBinding {
  @NonNull
  public final RelativeLayout root;

  @NonNull
  public final Button consentButton;

  @NonNull
  public final Button declineButton;

  @NonNull
  public final RelativeLayout consentFrame;

  public TwoButtonBinding(@NonNull RelativeLayout root, @NonNull Button consentButton,
      @NonNull Button declineButton, @NonNull RelativeLayout consentFrame) {
    this.root = root;
    this.consentButton = consentButton;
    this.declineButton = declineButton;
    this.consentFrame = consentFrame;
  }

}
