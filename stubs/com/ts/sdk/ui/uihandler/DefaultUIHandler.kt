// Stand-in for the vendor's UI SDK (not served by any registry): only what this project calls.
package com.ts.sdk.ui.uihandler

import android.app.Application
import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import com.ts.mobile.sdk.JsonDataProcessingResult
import com.ts.mobile.sdk.UIContext
import com.ts.mobile.sdk.UIHandler
import com.ts.mobile.sdk.util.PromiseFuture
import com.ts.sdk.ui.base.mvvm.TSView
import com.ts.sdk.ui.base.utils.trackActivities
import org.json.JSONObject

/** The UI handler that the SDK asks during journeys; it accepts JSON data as it comes. */
open class DefaultUIHandler(context: Context) : UIHandler {
    init {
        trackActivities(context.applicationContext as Application)
    }

    override fun processJsonData(jsonData: JSONObject, clientContext: Map<String, Any>?): PromiseFuture<JsonDataProcessingResult, Void> =
        PromiseFuture<JsonDataProcessingResult, Void>().apply { complete(JsonDataProcessingResult.create(true)) }
}

class DefaultUIHandlerUnsupportedException(message: String) : RuntimeException(message)

/** What hosts the SDK's screens. */
interface DefaultUIHandlerFragmentTransactionListener {
    fun requestActivityIndicator(showActivityIndicator: Boolean, uiContext: UIContext?)
    fun requestAddDialogFragment(dialogFragment: DialogFragment)
    fun requestRemoveDialogFragment(dialogFragment: DialogFragment)
    fun requestReplaceFragment(fragment: Fragment)
    fun requestAddFragment(fragment: Fragment)
    fun requestRemoveFragment(fragment: Fragment)
    fun requestRemoveAllFragments()
}

/** A screen of the SDK; back presses reach it first. */
abstract class DefaultUIFragment : Fragment(), TSView

/** The view model of the SDK's approvals screen. */
open class ApprovalViewModel : ViewModel() {
    var refreshRequests = 0
        private set

    fun requestRefresh() {
        refreshRequests++
    }
}

/** Where the SDK presents its screens: the listener and activity kept in a client context. */
object DefaultUIHandlerHostingContext {
    private const val KEY_LISTENER = "ts_hosting_listener"
    private const val KEY_PRESENTED = "ts_hosting_presented"

    var SECURED = true
    var ORIENTATION_SUPPORT = false

    fun modifyClientContextForPresentingFragments(clientContext: MutableMap<String, Any>, activity: AppCompatActivity,
                                                  listener: DefaultUIHandlerFragmentTransactionListener) {
        clientContext[KEY_LISTENER] = listener
    }

    /** Shows an SDK screen through the context's listener; false when the context has none. */
    fun present(clientContext: MutableMap<String, Any>, fragment: DefaultUIFragment): Boolean {
        val listener = clientContext[KEY_LISTENER] as? DefaultUIHandlerFragmentTransactionListener ?: return false
        clientContext[KEY_PRESENTED] = true
        listener.requestReplaceFragment(fragment)
        return true
    }

    /** Removes the SDK's screens, if it presented any through this context. */
    fun removeViews(clientContext: Map<String, Any>) {
        if (clientContext[KEY_PRESENTED] != true) return
        (clientContext as? MutableMap<String, Any>)?.remove(KEY_PRESENTED)
        (clientContext[KEY_LISTENER] as? DefaultUIHandlerFragmentTransactionListener)?.requestRemoveAllFragments()
    }

    fun reportNavigationButtonClicked(fragment: DefaultUIFragment): Boolean = fragment.onBackPressed(TSView.BackClickType.HardwareBack)
}
