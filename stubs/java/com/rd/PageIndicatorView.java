// Stand-in for com.rd.PageIndicatorView (pageindicatorview is not served): the passport help layout inflates it and the
// help screen checks that it is there; the SDK calls none of its members.
package com.rd;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class PageIndicatorView extends View {

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
