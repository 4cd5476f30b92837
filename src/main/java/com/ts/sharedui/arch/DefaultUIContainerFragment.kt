/*
 * Gives fragments a view model built from their host activity's client context; the cast throws
 * unless that host is a DefaultUIContainerActivity.
 */
package com.ts.sharedui.arch

import androidx.fragment.app.Fragment

open class DefaultUIContainerFragment : Fragment() {
    open val viewModel: DefaultUIViewModel by lazy { DefaultUIViewModel.instance(this, containerActivity.clientContext) }

    open val containerActivity: DefaultUIContainerActivity
        get() = activity as DefaultUIContainerActivity
}
