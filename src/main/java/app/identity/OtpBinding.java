/*
 * Gives typed access to the OTP step's views. inflate builds the layout without a parent, looks up
 * each required child by id and passes them to the private constructor, so a binding is never
 * created with a view missing. The toolbar is itself a binding, built from the included view found
 * under R.id.toolbar.
 */
package app.identity;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

/**
 * Holds the views of the OTP step's layout (uq_lookup_otp).
 */
public final class OtpBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ToolbarBinding toolbar;

  @NonNull
  public final PinView pinView;

  @NonNull
  public final TextView errEnterOtp;

  @NonNull
  public final TextView timeRemaining;

  @NonNull
  public final LinearLayout resendView;

  @NonNull
  public final TextView expiredText;

  @NonNull
  public final Button btnResend;

  @NonNull
  public final Button btnSubmit;

  private OtpBinding(@NonNull LinearLayout rootView, @NonNull ToolbarBinding toolbar,
      @NonNull PinView pinView, @NonNull TextView errEnterOtp, @NonNull TextView timeRemaining,
      @NonNull LinearLayout resendView, @NonNull TextView expiredText, @NonNull Button btnResend,
      @NonNull Button btnSubmit) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.pinView = pinView;
    this.errEnterOtp = errEnterOtp;
    this.timeRemaining = timeRemaining;
    this.resendView = resendView;
    this.expiredText = expiredText;
    this.btnResend = btnResend;
    this.btnSubmit = btnSubmit;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OtpBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and attachToRoot false, the caller must attach getRoot to its own
    // container.
    View view = inflater.inflate(R.layout.uq_lookup_otp, null, false);
    // The root is cast to LinearLayout, and Java evaluates the arguments left to right, so the
    // first missing id throws before any later lookup runs.
    return new OtpBinding((LinearLayout) view, ToolbarBinding.bind(find(view, R.id.toolbar)),
        find(view, R.id.pinView), find(view, R.id.errEnterOtp), find(view, R.id.timeRemaining),
        find(view, R.id.resendView), find(view, R.id.expiredText), find(view, R.id.btnResend),
        find(view, R.id.btnSubmit));
  }

  /**
   * T is inferred from the constructor parameter at each call, so a view of the wrong class fails
   * with ClassCastException at the call site rather than in this method.
   */
  private static <T extends View> T find(View view, int id) {
    T child = ViewBindings.findChildViewById(view, id);
    if (child == null) {
      throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
    }
    return child;
  }
}
