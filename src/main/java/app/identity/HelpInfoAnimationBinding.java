/*
 * Keeps the root and the GifImageView and two TextViews it is given as final fields, with the
 * RelativeLayout root reachable only through getRoot().
 */
package app.identity;

import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import pl.droidsonroids.gif.GifImageView;

/**
 * Holds the views of one animated help page.
 */
public final class HelpInfoAnimationBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final GifImageView animation;

  @NonNull
  public final TextView page_number;

  @NonNull
  public final TextView title;

  /**
   * No view lookup happens here, so the caller must pass the views that belong to the same help
   * page.
   */
  public HelpInfoAnimationBinding(@NonNull RelativeLayout rootView, @NonNull GifImageView animation,
      @NonNull TextView page_number, @NonNull TextView title) {
    this.rootView = rootView;
    this.animation = animation;
    this.page_number = page_number;
    this.title = title;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }
}
