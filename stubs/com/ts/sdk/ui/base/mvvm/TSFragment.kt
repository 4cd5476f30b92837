// Stand-in for the vendor's UI SDK (not served by any registry): only what this project calls.
package com.ts.sdk.ui.base.mvvm

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import com.ts.sdk.ui.uihandler.DefaultUIFragment

/** A screen that answers back presses. */
interface TSView {
    enum class BackClickType { HardwareBack, NavigationButton }

    /** True when the press is consumed. */
    fun onBackPressed(backClickType: BackClickType): Boolean
}

/** A screen of the SDK backed by a view model. */
abstract class TSFragment<VM : ViewModel> : DefaultUIFragment() {
    abstract val viewModel: VM

    companion object {
        val Fragment.appActivity: AppCompatActivity get() = requireActivity() as AppCompatActivity
    }
}
