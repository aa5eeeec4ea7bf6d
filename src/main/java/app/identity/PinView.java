package app.identity;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The OTP step's code entry: takes one character per box, as many as it has boxes.
 */
public class PinView extends AppCompatEditText {
  private int itemCount = 4;

  public PinView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setItemCount(itemCount);
  }

  public int getItemCount() {
    return itemCount;
  }

  public void setItemCount(int count) {
    itemCount = count;
    setFilters(new InputFilter[] {new InputFilter.LengthFilter(count)});
  }
}
