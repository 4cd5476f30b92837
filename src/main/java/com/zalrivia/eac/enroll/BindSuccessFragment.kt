/*
 * Shows the completion screen after a user is bound. It sets up the toolbar, loads the
 * organization logo from the provision's branding, and fills in the message, icon and button text.
 * Continue replaces this screen with BoundUserFragment.
 */
package com.zalrivia.eac.enroll

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.zalrivia.eac.R
import com.zalrivia.eac.bound.BoundUserFragment
import com.zalrivia.eac.frag.BaseEACFragment
import com.zalrivia.eac.frag.BaseFragment
import com.ts.sdk.ui.base.mvvm.TSView

class BindSuccessFragment: BaseEACFragment(){
    override fun provideLayoutView(): Int = R.layout.success_screen
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbarView.setTitle(getString(R.string.bind_scuccess_onboarding_completed))
        toolbarView.setNavigationIcon(R.drawable.congrats_icon_appbar)
        toolbarIntro.hide()

        // Glide follows this fragment's lifecycle. DiskCacheStrategy.ALL caches both the source
        // and the transformed logo for later screens.
        Glide.with(this)
            .load(viewModel.getProvision().userAssociation.branding.organizationLogo)
            .apply(RequestOptions().centerInside().diskCacheStrategy(DiskCacheStrategy.ALL))
            .into(requireView().findViewById<ImageView>(R.id.iv_success_org_logo))

        // requireView() matches the view passed in here, since onViewCreated runs after the view
        // is attached to the fragment.
        requireView().findViewById<TextView>(R.id.tv_success_message).setText(R.string.bind_scuccess_user_bound)
        requireView().findViewById<Button>(R.id.btn_success_continue).setText(R.string.bind_scuccess_continue)
        requireView().findViewById<ImageView>(R.id.iv_success_icon).setImageResource(R.drawable.congtats_icon_scr)

        requireView().findViewById<Button>(R.id.btn_success_continue).setOnClickListener {
            onContinuePressed()
        }
    }
    /**
     * The home navigation is shown as Cancel, while onBackPressed returns true for every back
     * click type.
     */
    override fun homeNavigationType(): BaseFragment.HomeNavigationType = BaseFragment.HomeNavigationType.Cancel

    override fun onBackPressed(backClickType: TSView.BackClickType) = true

    /**
     * Builds a new BoundUserFragment on each press and hands it to the container activity to
     * switch.
     */
    fun onContinuePressed(){
       containerActivity.switchFragment(BoundUserFragment())

    }
}
