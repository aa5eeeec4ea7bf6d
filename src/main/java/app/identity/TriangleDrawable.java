/*
 * Draws a filled isosceles triangle in one of four orientations, routing every paint setting to
 * its own Paint rather than ColorDrawable's color state. The path is rebuilt from the bounds
 * whenever they change, and lazily on the first draw if not yet built. getOpacity reports opacity
 * from that Paint's alpha and color filter.
 */
package app.identity;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class TriangleDrawable extends ColorDrawable {
  public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  /**
   * 0 points left, 1 up, 2 right and 3 down. Any other value leaves the path empty, so nothing is
   * drawn.
   */
  public final int shape;

  /**
   * Coordinates start at 0,0 and use only width and height, so the bounds' left and top offsets
   * are not applied.
   */
  public Path path;

  public TriangleDrawable(int shape) {
    paint.setColor(Color.WHITE);
    this.shape = shape;
  }

  @Override
  public final void setColorFilter(@Nullable ColorFilter colorFilter) {
    paint.setColorFilter(colorFilter);
  }

  @Override
  public final void setColor(int color) {
    paint.setColor(color);
  }

  @Override
  public final void setAlpha(int alpha) {
    // Paint.setAlpha replaces only the alpha byte of the paint's color, so this and setColor
    // overwrite each other's alpha.
    paint.setAlpha(alpha);
  }

  @Override
  public final int getOpacity() {
    if (paint.getColorFilter() != null) {
      return PixelFormat.TRANSLUCENT;
    }
    // The top byte of the ARGB color is its alpha. For example, 0x80FFFFFF gives 128, which is
    // neither 0 nor 255, so the method reports TRANSLUCENT.
    switch (paint.getColor() >>> 24) {
      case 0: {
        return PixelFormat.TRANSPARENT;
      }
      case 255: {
        return PixelFormat.OPAQUE;
      }
    }
    return PixelFormat.TRANSLUCENT;
  }

  // Builds the triangle for the bounds; the shape value selects which way it points
  public final synchronized void updatePath(@NonNull Rect bounds) {
    // Each call replaces path with a new object rather than resetting the old one. The method is
    // synchronized, so two rebuilds on one instance do not interleave.
    path = new Path();

    switch (shape) {
      case 0:
        path.moveTo(bounds.width(), bounds.height());
        // Integer division: a height of 5 puts the left apex at y = 2.
        path.lineTo(0, bounds.height() / 2);
        path.lineTo(bounds.width(), 0);
        path.lineTo(bounds.width(), bounds.height());
        break;
      case 1:
        path.moveTo(0, bounds.height());
        path.lineTo(bounds.width() / 2, 0);
        path.lineTo(bounds.width(), bounds.height());
        path.lineTo(0, bounds.height());
        break;
      case 2:
        path.moveTo(0, 0);
        path.lineTo(bounds.width(), bounds.height() / 2);
        path.lineTo(0, bounds.height());
        path.lineTo(0, 0);
        break;
      case 3:
        path.moveTo(0, 0);
        path.lineTo(bounds.width() / 2, bounds.height());
        path.lineTo(bounds.width(), 0);
        path.lineTo(0, 0);
        break;
    }

    path.close();
  }

  @Override
  public final void onBoundsChange(@NonNull Rect bounds) {
    super.onBoundsChange(bounds);
    updatePath(bounds);
  }

  @Override
  public final void draw(@NonNull Canvas canvas) {
    canvas.drawColor(Color.TRANSPARENT);

    // draw can run before onBoundsChange, so the path is built from the current bounds on demand.
    if (path == null) {
      updatePath(getBounds());
    }

    canvas.drawPath(path, paint);
  }
}
