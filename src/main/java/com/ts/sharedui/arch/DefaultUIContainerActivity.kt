/*
 * Hosts a screen flow in which an SDK UI handler drives fragment changes, dialogs and a busy
 * indicator through the listener callbacks, each forwarded to a FragmentCommitManager bound to
 * rootViewId. On a fresh start the launch intent is checked for a payload, which goes to the view
 * model for approval; the listed permissions are requested only when there is no payload. Later
 * intents take the same approval path. The activity remembers the class of the last screen shown
 * through switchScreen that is not a DefaultUIFragment, saves it across recreation, and rebuilds
 * it by reflection when the handler asks to remove all fragments.
 */
package com.ts.sharedui.arch

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.ts.mobile.sdk.UIContext
import com.ts.mobile.sdk.UIStyle
import com.ts.sdk.ui.base.FragmentCommitManager
import com.ts.sdk.ui.uihandler.DefaultUIFragment
import com.ts.sdk.ui.uihandler.DefaultUIHandlerFragmentTransactionListener
import com.ts.sdk.ui.uihandler.DefaultUIHandlerHostingContext
import com.ts.sdk.ui.views.styles.UIStyleUtils
import com.ts.sharedui.gcm.getPayload
import timber.log.Timber

/**
 * Subclasses supply the container view id and the client context that is passed to the view model.
 */
abstract class DefaultUIContainerActivity : AppCompatActivity(), DefaultUIHandlerFragmentTransactionListener {

    abstract val rootViewId: Int
    abstract val clientContext: MutableMap<String, Any>

    open val PERMISSIONS_LIST = arrayOf(
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.ACCESS_WIFI_STATE,
        Manifest.permission.ACCESS_NETWORK_STATE,
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.GET_ACCOUNTS,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.BLUETOOTH,
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    /**
     * Lazy, so rootViewId is read on first use; a subclass must have it ready before any fragment
     * request or switchScreen call.
     */
    open val fcm: FragmentCommitManager by lazy {
        FragmentCommitManager(this).apply {
            id = rootViewId
        }
    }

    /**
     * clientContext is likewise read only when the view model is first needed.
     */
    open val viewModel: DefaultUIViewModel by lazy { DefaultUIViewModel.instance(this, clientContext) }
    open val permissionManager: DefaultUIPermissionManager by lazy {
        // The result callback only logs, so granted and denied permissions change nothing here.
        DefaultUIPermissionManager(this, PERMISSIONS_LIST) { newPermissions, deniedPermissions ->
            Timber.i("onPermissionResult: granted: $newPermissions. denied: ${deniedPermissions.size}")
        }
    }

    protected var lastFragmentName: String? = null
    protected var activityIndicatorView: View? = null

    /**
     * Only called when the activity uses a persistable mode; super calls the one-argument
     * onCreate, which runs onCreateActivity.
     */
    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onCreate(savedInstanceState, persistentState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs after super so the activity is fully created before approval or permission requests
        // start.
        onCreateActivity(savedInstanceState)
    }

    open fun onCreateActivity(savedInstanceState: Bundle?) {
        if (null != savedInstanceState) {
            Timber.w("onCreateActivity() savedInstanceState value: $savedInstanceState")
            onCreateRecreatedInstance(savedInstanceState)
        } else {
            Timber.i("onCreateActivity() new instance")
            onCreateNewInstance()
        }
    }

    open fun onCreateNewInstance() {
        // A launch that carries a payload skips the permission request, for example a launch that
        // goes straight to approval.
        if (!tryToApprove(intent)) {
            permissionManager.requestPermissions()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Timber.i("onNewIntent() with payload ${intent?.extras.toString() ?: "none"}")
        tryToApprove(intent)
    }

    /**
     * Returns true only when the intent has a payload, after handing it to viewModel.approval; a
     * null intent, or one without a payload, returns false.
     */
    fun tryToApprove(intent: Intent?): Boolean {
        Timber.i("tryToApprove() with payload ${intent?.extras.toString() ?: "none"}")

        intent?.let {
            it.getPayload()?.let { payload ->
                viewModel.approval(payload)
                return true
            }
        }
        return false
    }

    open fun onCreateRecreatedInstance(savedInstanceState: Bundle?) {
        savedInstanceState?.let {
            // Restores the name written by onSaveInstanceState so requestRemoveAllFragments can
            // still rebuild that screen after recreation.
            it.getString(KEY_LAST_FRAGMENT)?.let { lastFragmentName = it }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarded so the permission manager sees the results of the requests it made.
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        super.onSaveInstanceState(outState, outPersistentState)

        // Nothing is written when no screen has been recorded, so a restored instance then keeps
        // lastFragmentName null.
        if (null != lastFragmentName) {
            outState.putString(KEY_LAST_FRAGMENT, lastFragmentName)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        if (null != lastFragmentName) {
            outState.putString(KEY_LAST_FRAGMENT, lastFragmentName)
        }
    }

    open fun switchScreen(fr: Fragment): Fragment {
        // UI-handler fragments are not recorded, so the name points at the host's own screen to
        // return to. canonicalName is null for local or anonymous classes, which clears the
        // record.
        if (fr !is DefaultUIFragment) {
            lastFragmentName = fr::class.java.canonicalName
        }
        fcm.replace(fr)
        return fr
    }

    override fun onBackPressed() {
        val currentFragment = fcm.findCurrentFragment() as? DefaultUIFragment
        // The UI handler gets the first chance at back presses on its own fragments; when it
        // reports true the press is consumed, otherwise the default back behaviour runs.
        if (currentFragment != null && DefaultUIHandlerHostingContext.reportNavigationButtonClicked(currentFragment)) {
            return
        }
        super.onBackPressed()
    }

    /**
     * Cached once found, so later calls reuse it without consulting the uiContext.
     */
    private var progressBarStyle: UIStyle? = null
    private lateinit var progressBar: ProgressBar

    /**
     * The overlay is built on the first call and reused; because it fills the decor view, it
     * covers the whole window content while visible.
     */
    override fun requestActivityIndicator(showActivityIndicator: Boolean, uiContext: UIContext?) {
        // The indicator overlay is created lazily and attached to the window's decor view
        val currentActivityIndicatorView =
            activityIndicatorView ?: RelativeLayout(this).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                // Hidden until a request below shows it.
                visibility = View.GONE

                progressBar = ProgressBar(context, null, android.R.attr.progressBarStyle).apply {
                    isIndeterminate = true
                    // The bar always stays visible and only the overlay is toggled.
                    visibility = View.VISIBLE
                }

                addView(progressBar, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT).apply {
                    addRule(RelativeLayout.CENTER_IN_PARENT)
                })
                (window.decorView as? ViewGroup)?.addView(this)
            }.also {
                activityIndicatorView = it
            }

        // If a style is cached it is applied; otherwise it is looked up under "progress_bar" from
        // uiContext and applied even when null. With a null uiContext nothing is cached and the
        // lookup repeats on the next call.
        progressBarStyle?.apply { UIStyleUtils.applyStyleToProgressBar(progressBar, this) }
            ?: with(uiContext) { progressBarStyle = this?.getStyle(listOf("progress_bar")) }
                .also { UIStyleUtils.applyStyleToProgressBar(progressBar, progressBarStyle) }

        Timber.d("requestActivityIndicator() with '%s' called", showActivityIndicator)
        // Only the overlay's visibility changes between calls; the bar and views stay attached.
        currentActivityIndicatorView.visibility = if (showActivityIndicator) View.VISIBLE else View.GONE
    }

    override fun requestAddDialogFragment(dialogFragment: DialogFragment) {
        Timber.d("requestAddDialogFragment() with dialog '%s' called", dialogFragment.javaClass.simpleName)
        fcm.addDialog(dialogFragment)
    }

    override fun requestRemoveDialogFragment(dialogFragment: DialogFragment) {
        Timber.d("requestRemoveDialogFragment() with dialog '%s' called", dialogFragment.javaClass.simpleName)
        fcm.removeDialog(dialogFragment)
    }

    override fun requestReplaceFragment(fragment: Fragment) {
        Timber.d("requestReplaceFragment() with fragment '%s' called", fragment.javaClass.simpleName)
        fcm.replace(fragment)
    }

    override fun requestAddFragment(fragment: Fragment) {
        Timber.d("requestAddFragment() with fragment '%s' called", fragment.javaClass.simpleName)
        fcm.add(fragment)
    }

    override fun requestRemoveFragment(fragment: Fragment) {
        Timber.d("requestRemoveFragment() with fragment %s called", fragment.javaClass.simpleName)
        fcm.remove(fragment)
    }

    override fun requestRemoveAllFragments() {
        // Restores the last screen that was not hosted by the UI handler
        try {
            lastFragmentName?.let {
                // The recorded class needs an accessible no-argument constructor. With no recorded
                // name nothing happens, and no fragment is removed directly here; switchScreen
                // replaces the current one.
                switchScreen(Class.forName(it).newInstance() as Fragment)
            }
        } catch (e: Exception) {
            // Any failure, such as a missing class or a non-Fragment type, surfaces as a
            // RuntimeException carrying only the original message.
            throw RuntimeException("requestRemoveAllFragments: failed due to: ${e.message}")
        }
    }

    companion object {
        /**
         * Bundle key shared by both save overloads and onCreateRecreatedInstance.
         */
        private const val KEY_LAST_FRAGMENT = "ts_last_fragment"
    }
}
