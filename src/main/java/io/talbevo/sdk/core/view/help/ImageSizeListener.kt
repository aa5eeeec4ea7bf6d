package io.talbevo.sdk.core.view.help

import android.view.View
import android.view.ViewTreeObserver
import android.widget.RelativeLayout

/**
 * Makes the image of a [HelpFragment] as high as it is wide once it has been laid out.
 *
 * @property view The image view whose layout is observed.
 * @property fragment The fragment holding the binding of the image.
 */
internal class ImageSizeListener(
    private val view: View,
    private val fragment: HelpFragment
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // Removed first so it runs once; setting layoutParams below triggers another layout pass.
        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
        val layoutParams = fragment.binding!!.image.layoutParams as RelativeLayout.LayoutParams
        // Height copies width, e.g. 320 px wide becomes 320 px high.
        layoutParams.height = fragment.binding!!.image.width
        fragment.binding!!.image.layoutParams = layoutParams
    }
}
