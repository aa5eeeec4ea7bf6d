/*
 * Holds typed references to a FrameLayout root and six child views (a help TextView, a scan
 * Button, description, page number and title TextViews, and a GifImageView), so callers avoid
 * repeated id lookups. bind resolves each child of an inflated root by resource id and either
 * returns a fully populated binding or throws. The constructor itself performs no lookups or
 * checks.
 */
package app.identity;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import pl.droidsonroids.gif.GifImageView;

public final class CameraHelpBinding {
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final TextView btnHelp;

  @NonNull
  public final Button btnScan;

  @NonNull
  public final TextView description;

  @NonNull
  public final GifImageView image;

  @NonNull
  public final TextView pageNumber;

  @NonNull
  public final TextView title;

  public CameraHelpBinding(@NonNull FrameLayout rootView, @NonNull TextView btnHelp,
      @NonNull Button btnScan, @NonNull TextView description, @NonNull GifImageView image,
      @NonNull TextView pageNumber, @NonNull TextView title) {
    this.rootView = rootView;
    this.btnHelp = btnHelp;
    this.btnScan = btnScan;
    this.description = description;
    this.image = image;
    this.pageNumber = pageNumber;
    this.title = title;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CameraHelpBinding bind(@NonNull View rootView) {
    // id is declared outside the labeled block so that, after a break, it still holds the id of
    // the lookup that failed.
    int id;
    // Each lookup breaks out of this block on the first null, so later ids are not searched and
    // only the first missing view is reported.
    missingId: {
      id = R.id.btnHelp;
      TextView btnHelp = ViewBindings.findChildViewById(rootView, id);
      if (btnHelp == null) {
        break missingId;
      }

      id = R.id.btnScan;
      Button btnScan = ViewBindings.findChildViewById(rootView, id);
      if (btnScan == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.image;
      GifImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.page_number;
      TextView pageNumber = ViewBindings.findChildViewById(rootView, id);
      if (pageNumber == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root is cast to FrameLayout, so any other root type fails here with ClassCastException
      // even when all children exist.
      return new CameraHelpBinding((FrameLayout) rootView, btnHelp, btnScan, description, image,
          pageNumber, title);
    }
    // getResourceName returns the full name, of the form package:id/entry, which makes the message
    // identify the missing view by name rather than by number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
