/*
 * Gives each app screen the container activity's view model and a toolbar whose navigation icon
 * and click follow the screen's navigation type.
 */
package com.zalrivia.eac.frag

import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.Toolbar

import com.zalrivia.eac.R
import com.zalrivia.eac.act.ContainerActivity
import com.ts.exampleapp.arch.EACViewModel
import com.ts.sdk.ui.base.mvvm.TSView

/**
 * An app screen inside [ContainerActivity], sharing its view model, with the toolbar of its layout.
 */
abstract class BaseEACFragment : BaseFragment() {

    override val viewModel: EACViewModel get() = containerActivity.viewModel

    /**
     * The cast throws when another activity hosts the fragment.
     */
    override val containerActivity: ContainerActivity get() = activity as ContainerActivity

    /**
     * Looked up on each access, so it needs the view and this id in the layout.
     */
    val toolbarView: Toolbar get() = requireView().findViewById(R.id.toolbar)

    val toolbarIntro: View get() = requireView().findViewById(R.id.toolbar_intro)

    protected fun View.hide() {
        visibility = View.GONE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Cancel screens get a close icon, others a back arrow; clicks go through onBack as the
        // navigation button.
        toolbarView.setNavigationIcon(if (homeNavigationType() == HomeNavigationType.Cancel) R.drawable.abc_ic_clear_material else R.drawable.abc_ic_ab_back_material)
        toolbarView.setNavigationOnClickListener { onBack(TSView.BackClickType.NavigationButton) }
    }
}
