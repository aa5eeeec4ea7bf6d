package app.identity;

import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import pl.droidsonroids.gif.GifImageView;

/**
 * The Saudi reading screen's views (uq_read_sau_id_activity_reader), which the screen binds itself.
 */
public final class ActivityNfcBinding2 {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView bar1;

  @NonNull
  public final ImageView bar2;

  @NonNull
  public final ImageView bar3;

  @NonNull
  public final ImageView bar4;

  @NonNull
  public final ImageView bar5;

  @NonNull
  public final GifImageView doneImageView;

  @NonNull
  public final FrameLayout errorView;

  @NonNull
  public final CameraHelpBinding helpLayout;

  @NonNull
  public final FrameLayout progressView;

  @NonNull
  public final FrameLayout successView;

  @NonNull
  public final ToolbarBinding toolbar;

  public ActivityNfcBinding2(@NonNull FrameLayout rootView, @NonNull ImageView bar1,
      @NonNull ImageView bar2, @NonNull ImageView bar3, @NonNull ImageView bar4,
      @NonNull ImageView bar5, @NonNull GifImageView doneImageView, @NonNull FrameLayout errorView,
      @NonNull CameraHelpBinding helpLayout, @NonNull FrameLayout progressView,
      @NonNull FrameLayout successView, @NonNull ToolbarBinding toolbar) {
    this.rootView = rootView;
    this.bar1 = bar1;
    this.bar2 = bar2;
    this.bar3 = bar3;
    this.bar4 = bar4;
    this.bar5 = bar5;
    this.doneImageView = doneImageView;
    this.errorView = errorView;
    this.helpLayout = helpLayout;
    this.progressView = progressView;
    this.successView = successView;
    this.toolbar = toolbar;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }
}
