/*
 * bind finds the eleven required child views of the reader layout by ID and hands them to one
 * private constructor. It throws a NullPointerException that names the first ID it cannot find.
 * The public constructor lets callers that already hold the views reach the same constructor, by
 * packing the five bars into an array. inflate builds the view tree without a parent and then
 * binds it.
 */
package app.identity;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import pl.droidsonroids.gif.GifImageView;

/**
 * Binds the chip reading screen (uq_read_activity_reader): the help block, the five progress
 * bars, the reading, done and error views and the toolbar.
 */
public final class NfcActivityBinding {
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
  public final View errorView;

  @NonNull
  public final CameraHelpBinding helpLayout;

  @NonNull
  public final View progressView;

  @NonNull
  public final View successView;

  @NonNull
  public final ToolbarBinding toolbar;

  /**
   * bars must hold at least five entries in bar1 to bar5 order. Fewer entries throw
   * ArrayIndexOutOfBoundsException, and any extra entries are ignored.
   */
  private NfcActivityBinding(@NonNull FrameLayout rootView, @NonNull ImageView[] bars,
      @NonNull GifImageView doneImageView, @NonNull View errorView,
      @NonNull CameraHelpBinding helpLayout, @NonNull View progressView,
      @NonNull View successView, @NonNull ToolbarBinding toolbar) {
    this.rootView = rootView;
    this.bar1 = bars[0];
    this.bar2 = bars[1];
    this.bar3 = bars[2];
    this.bar4 = bars[3];
    this.bar5 = bars[4];
    this.doneImageView = doneImageView;
    this.errorView = errorView;
    this.helpLayout = helpLayout;
    this.progressView = progressView;
    this.successView = successView;
    this.toolbar = toolbar;
  }

  /** For the screens that bind their layout by hand (omn, uae). */
  public NfcActivityBinding(@NonNull FrameLayout rootView, @NonNull ImageView bar1,
      @NonNull ImageView bar2, @NonNull ImageView bar3, @NonNull ImageView bar4,
      @NonNull ImageView bar5, @NonNull GifImageView doneImageView, @NonNull View errorView,
      @NonNull CameraHelpBinding helpLayout, @NonNull View progressView,
      @NonNull View successView, @NonNull ToolbarBinding toolbar) {
    this(rootView, new ImageView[] {bar1, bar2, bar3, bar4, bar5}, doneImageView, errorView,
        helpLayout, progressView, successView, toolbar);
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NfcActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root's layout params are not taken from any parent, and the caller
    // must attach getRoot() itself.
    return bind(inflater.inflate(R.layout.uq_read_activity_reader, null, false));
  }

  @NonNull
  public static NfcActivityBinding bind(@NonNull View rootView) {
    // The order of ids fixes the positions used below: 0 to 4 are the bars, then 5 doneImageView,
    // 6 errorView, 7 helpLayout, 8 progressView, 9 successView and 10 toolbar. Inserting an ID
    // shifts every later index.
    int[] ids = {R.id.bar1, R.id.bar2, R.id.bar3, R.id.bar4, R.id.bar5, R.id.doneImageView,
        R.id.errorView, R.id.helpLayout, R.id.progressView, R.id.successView, R.id.toolbar};
    View[] views = new View[ids.length];
    for (int i = 0; i < ids.length; i++) {
      views[i] = ViewBindings.findChildViewById(rootView, ids[i]);
      if (views[i] == null) {
        // The message carries the resource's full name rather than its int value.
        String missingId = rootView.getResources().getResourceName(ids[i]);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
      }
    }
    // The views are cast only here, so a view of another class under one of these IDs throws
    // ClassCastException.
    ImageView[] bars = {(ImageView) views[0], (ImageView) views[1], (ImageView) views[2],
        (ImageView) views[3], (ImageView) views[4]};
    // rootView itself must be a FrameLayout. views[7] and views[10] are each bound again as nested
    // bindings.
    return new NfcActivityBinding((FrameLayout) rootView, bars, (GifImageView) views[5], views[6],
        CameraHelpBinding.bind(views[7]), views[8], views[9], ToolbarBinding.bind(views[10]));
  }
}
