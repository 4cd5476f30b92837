package com.zalrivia.eac.frag

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.activity.OnBackPressedCallback

import com.ts.sdk.ui.base.mvvm.TSView
import com.ts.sharedui.arch.DefaultUIContainerFragment

/**
 * An app screen: its layout, and back presses offered to [onBackPressed] first.
 */
abstract class BaseFragment : DefaultUIContainerFragment(), TSView {

    enum class HomeNavigationType { Back, Cancel }

    abstract fun provideLayoutView(): Int

    open fun homeNavigationType() = HomeNavigationType.Back

    /** Where error snackbars show. */
    val errorRootView: View get() = requireView()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(provideLayoutView(), container, false)

    private val backCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() = onBack(TSView.BackClickType.HardwareBack)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        backCallback.isEnabled = true
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backCallback)
    }

    /** Offers the press to [onBackPressed]; when not consumed, the activity handles it past this screen. */
    fun onBack(backClickType: TSView.BackClickType) {
        if (!onBackPressed(backClickType)) {
            backCallback.isEnabled = false
            requireActivity().onBackPressed()
        }
    }

    /** True when the press is consumed; otherwise the activity handles it. */
    override fun onBackPressed(backClickType: TSView.BackClickType) = false
}
