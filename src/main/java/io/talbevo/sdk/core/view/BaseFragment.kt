package io.talbevo.sdk.core.view

import androidx.fragment.app.Fragment

/**
 * Custom Fragment, which declares abstract function setPageInfo()
 */
abstract class BaseFragment: Fragment() {
    /**
     * Subclasses keep these values to render their page number text.
     */
    abstract fun setPageInfo(pageNumber: Int, totalPages: Int)
}
