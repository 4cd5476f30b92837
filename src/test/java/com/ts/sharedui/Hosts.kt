package com.ts.sharedui

import android.os.Bundle
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.ts.mobile.sdk.TransmitSDK
import com.ts.mobile.sdk.TransmitSDKXm
import com.ts.sdk.ui.base.mvvm.TSFragment
import com.ts.sdk.ui.base.mvvm.TSView
import com.ts.sdk.ui.uihandler.ApprovalViewModel
import com.ts.sdk.ui.uihandler.DefaultUIFragment
import com.ts.sdk.ui.uihandler.DefaultUIHandlerHostingContext
import com.ts.sdk.ui.uihandler.TSObserver
import com.ts.sharedui.arch.DefaultUIContainerActivity
import com.ts.sharedui.arch.DefaultUIViewModel
import org.robolectric.Shadows.shadowOf

/** An app's container activity, as an app writes one. */
class HostActivity : DefaultUIContainerActivity() {
    override val rootViewId get() = R.id.rootView
    override val clientContext = mutableMapOf<String, Any>()
    var creations = 0

    override fun onCreateActivity(savedInstanceState: Bundle?) {
        creations++
        setContentView(R.layout.main_activity)
        DefaultUIHandlerHostingContext.modifyClientContextForPresentingFragments(clientContext, this, this)
        super.onCreateActivity(savedInstanceState)
    }
}

/** An app screen. */
class AppScreen : Fragment()

/** An SDK screen that consumes back presses. */
class SdkScreen : DefaultUIFragment() {
    var backPresses = 0

    override fun onBackPressed(backClickType: TSView.BackClickType) = true.also { backPresses++ }
}

/** The SDK's approvals screen. */
class ApprovalScreen : TSFragment<ApprovalViewModel>() {
    override val viewModel = ApprovalViewModel()

    override fun onBackPressed(backClickType: TSView.BackClickType) = false
}

/** Another SDK screen, whose view model is not the approvals one. */
class OtherScreen : TSFragment<ViewModel>() {
    override val viewModel = object : ViewModel() {}

    override fun onBackPressed(backClickType: TSView.BackClickType) = false
}

/** Records what an observer receives: results or errors, with their client contexts. */
class Recorder<R, E> : TSObserver<R, E>() {
    val received = mutableListOf<Any?>()
    val contexts = mutableListOf<Map<String, Any>?>()

    override fun onComplete(r: R) {
        received += r
        contexts += clientContext?.toMap()
    }

    override fun onReject(e: E) {
        received += e
        contexts += clientContext?.toMap()
    }
}

val sdk: TransmitSDKXm get() = TransmitSDK.getInstance()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * What a new process starts with: each test has a new Application, but lifecycle keeps the factory of the first,
 * with that Application, in a static, and the view model keeps its session flag in another.
 */
fun newProcess() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    DefaultUIViewModel.hasActiveSession = false
}
