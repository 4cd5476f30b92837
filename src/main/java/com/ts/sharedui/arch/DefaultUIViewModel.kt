/*
 * A view model that starts journeys with the authentication SDK: bind, authenticate, policy
 * invocation, anonymous policy, TOTP, configuration, device management, approvals and logout. It
 * reports each outcome through a TSLiveData observer. Every start first calls modifyClientContext,
 * which returns one shared client-context map with the action stored under "ts_action". It then
 * attaches defaultListener and an observer to the SDK future. Every start except logout refuses to
 * run while performingOperation is set. defaultListener clears that flag when the future settles
 * and records in the companion-level hasActiveSession whether a session is still taken to be
 * active. The user id is lowercased, persisted in preferences and cached in memory, and the
 * provision is fetched on first use and fetched again when deltas exist.
 */
package com.ts.sharedui.arch

import android.app.Application
import android.content.Context

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModelProviders

import com.ts.mobile.sdk.AuthenticationError
import com.ts.mobile.sdk.AuthenticationErrorCode
import com.ts.mobile.sdk.AuthenticationResult
import com.ts.mobile.sdk.InputOrControlResponse
import com.ts.mobile.sdk.MobileApprovePushRequestPayload
import com.ts.mobile.sdk.QrCodeFormat
import com.ts.mobile.sdk.ScanQrCodeInput
import com.ts.mobile.sdk.TransmitSDK
import com.ts.mobile.sdk.TransmitSDKXm
import com.ts.mobile.sdk.impl.AuthenticationErrorImpl
import com.ts.mobile.sdk.util.ObservableFuture
import com.ts.mobile.sdk.util.PromiseFuture
import com.ts.sdk.ui.base.mvvm.TSFragment
import com.ts.sdk.ui.base.utils.modify
import com.ts.sdk.ui.controlflow.promise.scan.qr.TSScanQrPromise
import com.ts.sdk.ui.uihandler.ApprovalViewModel
import com.ts.sdk.ui.uihandler.DefaultUIHandlerHostingContext
import com.ts.sdk.ui.uihandler.TSLiveData
import com.ts.sharedui.R
import com.ts.sharedui.provision.ExecutionType
import com.ts.sharedui.provision.ProvisionJsonData
import com.ts.sharedui.provision.TSAction
import com.ts.sharedui.provision.TSInvocationType
import com.ts.sharedui.provision.TSJourney
import com.ts.sharedui.provision.TSProvision
import com.ts.sharedui.provision.TSUserAssociation
import com.ts.sharedui.util.transmitPreferences
import com.ts.sharedui.util.transmitPreferencesEditor

import org.json.JSONObject

import timber.log.Timber

/**
 * Open so subclasses can override the journey hooks, getProvision and canonicalTotpTitle. The
 * companion's instance() always asks the provider for this exact class, scoped to the activity.
 */
open class DefaultUIViewModel(protected val app: Application) : AndroidViewModel(app) {

    /**
     * Accepts any Context and casts its application context to Application for the primary
     * constructor.
     */
    constructor(context: Context) : this(context.applicationContext as Application)

    companion object {
        // Preferences key under which the lowercased user id is persisted.
        protected const val ARG_USERNAME = "ts_username"
        // Key where modifyClientContext stores the current action and from which getTsJourney and
        // getTsAction read it back.
        const val CLIENT_CONTEXT_ACTION = "ts_action"

        // Held in the companion, so one value is shared by every instance. defaultListener sets it
        // on success, and the clear calls, logout and the SessionRequired or ControlFlowExpired
        // rejections reset it.
        var hasActiveSession = false

        fun getUserId(app: Application) = app.transmitPreferences.getString(ARG_USERNAME, "")!!

        // Persists with apply(), which writes asynchronously, and returns the same lowercased
        // value; for example "Alice" is stored and returned as "alice".
        fun userId(app: Application, user: String): String {
            app.transmitPreferencesEditor.putString(ARG_USERNAME, user.toLowerCase()).apply()
            return user.toLowerCase()
        }

        // Safe cast: yields null when the context is null, lacks the key, or holds a value of
        // another type.
        fun getTsJourney(clientContext: Map<String, Any>?) = clientContext?.get(CLIENT_CONTEXT_ACTION) as? TSJourney

        // Same lookup narrowed to TSAction; a stored TSJourney that is not a TSAction gives null
        // here.
        fun getTsAction(clientContext: Map<String, Any>?) = clientContext?.get(CLIENT_CONTEXT_ACTION) as? TSAction

        // Resolves the fragment's hosting activity, so a fragment gets the same activity-scoped
        // instance as its activity.
        fun instance(fragment: Fragment, clientContext: MutableMap<String, Any>): DefaultUIViewModel {
            return instance(with(TSFragment) { fragment.appActivity }, clientContext)
        }

        fun instance(activity: AppCompatActivity, clientContext: MutableMap<String, Any>): DefaultUIViewModel {
            // The provider hands back the same instance while the activity lives. The stored
            // defaults are then copied into the caller's map, so for a key present in both, the
            // stored value replaces the caller's.
            val instance = ViewModelProviders.of(activity).get(DefaultUIViewModel::class.java)
            // merging any journey clientContext with any default ones coming for merging from "local context"
            clientContext.putAll(instance.defaultHostingClientContext)
            // default for next operation. in case its not passed forward.
            instance.defaultHostingClientContext = clientContext

            // The caller's map object is now the stored default, so later operations mutate that
            // same map.
            return instance
        }
    }

    /**
     * Re-entry guard. It is set before the SDK call and cleared by didEndJourneyExecution or by
     * the TOTP early exits.
     */
    protected var performingOperation = false
    /**
     * One map reused as the client context of every operation; see modifyClientContext.
     */
    protected var defaultHostingClientContext: MutableMap<String, Any> = mutableMapOf()
    protected var defaultHostingClientParams = JSONObject()

    /**
     * Fetched through getInstance() on each access rather than stored in a field.
     */
    protected val sdk: TransmitSDKXm get() = TransmitSDK.getInstance()

    /**
     * Filled on the first getProvision call and replaced whenever a refetch happens.
     */
    private var _provision: TSProvision? = null
    /**
     * In-memory copy of the persisted user id; it is treated as not loaded while empty.
     */
    private var userIdCache = ""

    /**
     * This observer will properly handle results for: [bind].
     */
    var bindObserver = TSLiveData<AuthenticationResult, AuthenticationError>()

    /**
     * This observer will properly handle results for: [authenticate], [invoke].
     */
    var authenticationObserver = TSLiveData<AuthenticationResult, AuthenticationError>()

    /**
     * This observer will properly handle results for: [anonymous].
     */
    var anonymousObserver = TSLiveData<AuthenticationResult, AuthenticationError>()

    /**
     * This observer will properly handle results for: [totp], [approval], [configuration], [deviceManagement].
     */
    var sessionObserver = TSLiveData<Boolean, AuthenticationError>()

    /**
     * This observer handles logout result.
     */
    var logoutObserver = TSLiveData<Boolean, AuthenticationError>()

    var userId: String
        get() {
            // While the cache is empty the preferences are read again, so an id that was never
            // stored is looked up on every access.
            if (userIdCache.isEmpty()) {
                userIdCache = DefaultUIViewModel.getUserId(app)
            }
            return userIdCache
        }
        set(value) {
            // The setter lowercases and persists, so after userId = "Alice" the getter returns
            // "alice".
            userIdCache = DefaultUIViewModel.userId(app, value)
        }

    // Returns the cached provision; when deltas exist the cache is refreshed first
    open fun getProvision(): TSProvision = _provision?.let {
        // Deltas cause a refetch, and the refetched provision is returned. The `!!` throws if the
        // fetch yields null.
        if (with(ProvisionJsonData) { app.hasDeltas() }) {
            ProvisionJsonData.fetchProvision(app)!!.also { fetched -> _provision = fetched }
        } else it
    } ?: ProvisionJsonData.fetchProvision(app)!!.also {
        _provision = it
    }

    /**
     * Goes through getProvision, so reading it can trigger a fetch or refetch.
     */
    fun getUserAssociation(): TSUserAssociation = getProvision().userAssociation

    /**
     * Falls back to the stored userId when the association has no username.
     */
    fun getUsername() = getUserAssociation().username ?: userId

    /**
     * Resolved once per instance on first use, from a string resource.
     */
    open val canonicalTotpTitle by lazy {
        app.getString(R.string.demo_menu_nav_drawer_totp_generation_canonical)
    }

    val isBound: Boolean
        get() {
            // Asks the SDK on each read for the current userId; nothing is cached.
            return sdk.isBoundForUser(userId)
        }

    val boundUsersList: List<String>
        get() {
            // Also read fresh from the SDK on every access.
            return sdk.boundUserIds
        }

    //region  SDK convenience operations
    /**
     * Clears all SDK data.
     */
    val clearAll: Unit
        get() {
            // This getter runs on every read of clearAll, so merely referencing the property wipes
            // all SDK data and resets the shared session flag.
            hasActiveSession = false
            sdk.clearAllData()
        }

    val clearCurrentUser: Unit
        get() {
            // Same side-effecting getter, limited to the current userId.
            hasActiveSession = false
            sdk.clearDataForUser(userId)
        }

    /**
     * Function form that can target any user and defaults to the current one; unlike the getters,
     * it resets the flag after the SDK call.
     */
    fun clearUser(user: String = userId) {
        sdk.clearDataForUser(user)
        hasActiveSession = false
    }

    //endregion

    //region UI related events
    open fun willStartJourneyExecution(clientContext: Map<String, Any>?) {
        // Hook called only by bind, authenticate, invoke and anonymous before their SDK call.
        // totp, configuration, deviceManagement and approval set the flag directly, so an override
        // of this hook does not run for them.
        performingOperation = true
    }

    open fun didEndJourneyExecution() {
        // Called from both branches of defaultListener, so any operation whose future carries that
        // listener releases the guard when it settles.
        performingOperation = false
    }
    //endregion

    //region Journey operations
    fun bind(action: TSJourney = TSAction("bind", ""),
             invokeConfig: InvokeConfig = InvokeConfig()) {
        // The early return notifies no observer; the caller sees only a warning in the log.
        if (performingOperation) {
            Timber.w("stopped action. operation already running.")
            return
        }

        val clientContext = modifyClientContext(this, action, invokeConfig.clientContext)
        willStartJourneyExecution(clientContext)

        // Binds the current userId; defaultListener is attached before bindObserver.
        val future = sdk.bind(userId, invokeConfig.invokeParams, clientContext)
        // defaultHostingClientContext is the same map object that modifyClientContext just
        // returned, so this matches the context the other journeys pass.
        future.addListener(defaultListener(defaultHostingClientContext, invokeConfig.shouldRemoveUI))
        future.addListener(bindObserver.withClientContext(clientContext))
    }

    fun authenticate(action: TSJourney,
                     invokeConfig: InvokeConfig = InvokeConfig()) {
        if (performingOperation) {
            Timber.w("stopped action. operation already running.")
            return
        }

        val clientContext = modifyClientContext(this, action, invokeConfig.clientContext)
        willStartJourneyExecution(clientContext)

        // Unlike invoke, this passes the userId along with the journey id.
        val future = sdk.authenticate(userId, action.journeyId, invokeConfig.invokeParams, clientContext)
        future.addListener(defaultListener(clientContext, invokeConfig.shouldRemoveUI))
        future.addListener(authenticationObserver.withClientContext(clientContext))
    }

    fun invoke(action: TSJourney,
               invokeConfig: InvokeConfig = InvokeConfig()) {
        if (performingOperation) {
            Timber.w("stopped action. operation already running.")
            return
        }

        val clientContext = modifyClientContext(this, action, invokeConfig.clientContext)
        willStartJourneyExecution(clientContext)

        // Runs the policy without a user id and reports through authenticationObserver, as
        // authenticate does.
        val future = sdk.invokePolicy(action.journeyId, invokeConfig.invokeParams, clientContext)
        future.addListener(defaultListener(clientContext, invokeConfig.shouldRemoveUI))
        future.addListener(authenticationObserver.withClientContext(clientContext))
    }

    fun anonymous(action: TSJourney,
                     invokeConfig: InvokeConfig = InvokeConfig()) {
        if (performingOperation) {
            Timber.w("stopped action. operation already running.")
            return
        }

        val clientContext = modifyClientContext(this, action, invokeConfig.clientContext)
        willStartJourneyExecution(clientContext)

        // Anonymous policy, whose result goes to anonymousObserver rather than
        // authenticationObserver.
        val future = sdk.invokeAnonymousPolicy(action.journeyId, invokeConfig.invokeParams, clientContext)
        future.addListener(defaultListener(clientContext, invokeConfig.shouldRemoveUI))
        future.addListener(anonymousObserver.withClientContext(clientContext))
    }

    fun totpProvisioned(action: TSJourney): Boolean {
        // CANONICAL actions skip the SDK check and always count as provisioned. Any other type
        // counts only if the SDK reports action.generatorName as provisioned for userId; for
        // example, an unprovisioned REGULAR action returns false.
        if (action.executionType != ExecutionType.CANONICAL) {
            if (!sdk.isTotpProvisionedForUser(userId, action.generatorName)) {
                return false
            }
        }

        return true
    }

    fun totp(action: TSJourney,
             invokeConfig: InvokeConfig = InvokeConfig()) {
        if (performingOperation) {
            Timber.w("stopped action. operation already running.")
            return
        }
        // Sets the flag itself instead of calling willStartJourneyExecution.
        performingOperation = true

        val clientContext = modifyClientContext(this, action, invokeConfig.clientContext)

        sessionObserver.withClientContext(clientContext)

        // An unprovisioned generator releases the guard and rejects sessionObserver with
        // TotpNotProvisioned. No defaultListener is attached, so no UI is removed and
        // hasActiveSession is unchanged.
        if (!totpProvisioned(action)) {
            performingOperation = false
            sessionObserver.onReject(AuthenticationErrorImpl(AuthenticationErrorCode.TotpNotProvisioned, ""))
            return
        }
        when (action.executionType) {
            // REGULAR and CHALLENGE differ only in the boolean passed to startTotpSessionForUser:
            // false here, true for CHALLENGE.
            ExecutionType.REGULAR -> {
                sdk
                    .startTotpSessionForUser(userId, false, action.generatorName, clientContext).also {
                        it.addListener(sessionObserver)
                        it.addListener(defaultListener(clientContext, invokeConfig.shouldRemoveUI))
                    }
            }
            ExecutionType.CHALLENGE -> {
                sdk
                    .startTotpSessionForUser(userId, true, action.generatorName, clientContext).also {
                        it.addListener(sessionObserver)
                        it.addListener(defaultListener(clientContext, invokeConfig.shouldRemoveUI))
                    }
            }
            ExecutionType.CANONICAL -> {
                // CANONICAL first scans a binary QR code under canonicalTotpTitle; the session
                // starts only after the scan completes.
                TSScanQrPromise(null,
                                clientContext,
                                canonicalTotpTitle,
                                QrCodeFormat.Binary).addListener(object : ObservableFuture.Listener<InputOrControlResponse<ScanQrCodeInput>, Void> {
                    // A rejected scan only releases the guard: no observer is told and no UI is
                    // removed.
                    override fun onReject(v: Void?) {
                        performingOperation = false
                    }

                    override fun onComplete(response: InputOrControlResponse<ScanQrCodeInput>?) {
                        // The flag stays on until the TOTP session below ends, when defaultListener
                        // clears it.
                        val qrCode = response?.response?.qrCodeResult?.qrCode
                        if (qrCode == null) {
                            // With no QR code no session starts: the operation ends, the UI is
                            // removed if asked, and sessionObserver gets false. The session flag
                            // stays as it was.
                            performingOperation = false
                            if (invokeConfig.shouldRemoveUI) DefaultUIHandlerHostingContext.removeViews(clientContext)
                            sessionObserver.onComplete(false)
                            return
                        }
                        // Builds the generation request for the current userId from the scanned
                        // canonical string.
                        val request = sdk.totpGenerationRequestForUserFromCanonicalString(userId, qrCode)
                        sdk.startTotpSessionWithRequest(request, clientContext).also {
                            it.addListener(sessionObserver)
                            it.addListener(defaultListener(clientContext, invokeConfig.shouldRemoveUI))
                        }
                    }
                })
            }
            else -> Unit
        }
    }

    /**
     * Sets the guard directly, as totp does, and reports through sessionObserver.
     */
    fun configuration(action: TSJourney,
                      invokeConfig: InvokeConfig = InvokeConfig()) {
        if (performingOperation) {
            Timber.w("stopped action. operation already running.")
            return
        }
        performingOperation = true

        val clientContext = modifyClientContext(this, action, invokeConfig.clientContext)
        sdk.startAuthenticationConfiguration(clientContext).also {
            it.addListener(defaultListener(clientContext, invokeConfig.shouldRemoveUI))
            it.addListener(sessionObserver.withClientContext(clientContext))
        }
    }

    /**
     * Same flow as configuration, but starts a device-management session.
     */
    fun deviceManagement(action: TSJourney,
                         invokeConfig: InvokeConfig = InvokeConfig()) {
        if (performingOperation) {
            Timber.w("stopped action. operation already running.")
            return
        }
        performingOperation = true

        val clientContext = modifyClientContext(this, action, invokeConfig.clientContext)

        sdk.startDeviceManagementSession(clientContext).also {
            it.addListener(defaultListener(clientContext, invokeConfig.shouldRemoveUI))
            it.addListener(sessionObserver.withClientContext(clientContext))
        }
    }

    /**
     * This function can be called as follows:
     * - [approvalWithPush] shows approval UI resolved with existing or newly created session to handle an approval message
     * - [approvalWithSession] shows approval UI resolved with existing session to check for valid session and handle approval messages
     * - [approval] use for full control
     */
    fun approval(payload: MobileApprovePushRequestPayload?,
                 action: TSJourney = TSAction("approval", null, TSInvocationType.SESSION),
                 invokeConfig: InvokeConfig = InvokeConfig(),
                 shouldShowViewIfNoApprovals: Boolean = true,
                 activity: AppCompatActivity? = null) {
        // A busy view model does not queue the approval. Instead it asks an approval screen
        // already shown in the given activity, if there is one, to refresh.
        if (performingOperation) {
            Timber.w("stopped action. operation already running.")
            approvalUpdated(activity)
            return
        }
        performingOperation = true

        val clientContext = modifyClientContext(this, action, invokeConfig.clientContext)

        // When the flag is false, the "ts_skip_ui" entry is written into the shared context, and
        // modifyClientContext takes it out again for the next operation.
        if (!shouldShowViewIfNoApprovals) clientContext.modify("ts_skip_ui")

        // For example, a null payload takes the current-session path. A payload while
        // hasActiveSession is true also takes it, and the payload is kept only for the fallback. A
        // payload with no active session goes straight to a pushed-request session.
        val future = if (payload == null || hasActiveSession) {
            // Settled by the current session, unless that falls back to a pushed-request session,
            // which then has the listeners instead.
            val result = PromiseFuture<Boolean, AuthenticationError>()
            sdk.startApprovalsSessionForCurrentSession(clientContext).apply {
                addListener(object : ObservableFuture.Listener<Boolean, AuthenticationError> {
                    override fun onComplete(r: Boolean) {
                        // Keep session
                        result.complete(r)
                    }

                    override fun onReject(e: AuthenticationError) {
                        Timber.w("onReject: Failed to approve with current session. code: ${e.errorCode}")
                        when (e.errorCode) {
                            // Only these two codes fall back to a pushed-request session, and
                            // sessionObserver gets only that session's result.
                            AuthenticationErrorCode.SessionRequired,
                            AuthenticationErrorCode.AppImplementation -> {
                                // With no pushed payload, one is built from the current userId.
                                val approvePayload = payload ?: run {
                                    Timber.i("onReject: Creating approval payload with userId")
                                    MobileApprovePushRequestPayload.createWithUserId(userId)
                                }
                                sdk.startApprovalsSessionForPushedRequest(approvePayload, clientContext).apply {
                                    addListener(defaultListener(clientContext, invokeConfig.shouldRemoveUI))
                                    addListener(sessionObserver.withClientContext(clientContext))
                                }
                            }
                            else -> result.reject(e)
                        }
                    }
                })
            }
            result
        } else {
            // Pushed request, started without trying the current session first.
            sdk.startApprovalsSessionForPushedRequest(payload, clientContext)
        }
        // Both branches get the same pair of listeners, with defaultListener attached first.
        future.also {
            it.addListener(defaultListener(clientContext, invokeConfig.shouldRemoveUI))
            it.addListener(sessionObserver.withClientContext(clientContext))
        }
    }

    // Shows approval UI resolved with existing session to check for valid session and handle approval messages
    fun approvalWithSession(action: TSJourney = TSAction("approval", null, TSInvocationType.SESSION),
                            invokeConfig: InvokeConfig = InvokeConfig(),
                            shouldShowViewIfNoApprovals: Boolean = true,
                            activity: AppCompatActivity? = null) {
        // Always passes a null payload, so approval takes the current-session path.
        approval(payload = null,
                 action = action,
                 invokeConfig = invokeConfig,
                 shouldShowViewIfNoApprovals = shouldShowViewIfNoApprovals,
                 activity = activity)
    }

    // Handle a push notification for approvals
    fun approvalWithPush(payload: MobileApprovePushRequestPayload, invokeConfig: InvokeConfig = InvokeConfig(), shouldShowViewIfNoApprovals: Boolean = true, activity: AppCompatActivity? = null) {
        // Passes TSAction("approval") without the SESSION invocation type that
        // approvalWithSession's default action carries.
        approval(payload = payload,
                 action = TSAction("approval"),
                 invokeConfig = invokeConfig,
                 shouldShowViewIfNoApprovals = shouldShowViewIfNoApprovals,
                 activity = activity)
    }

    /**
     * Does nothing when activity is null or when no attached TSFragment holds an
     * ApprovalViewModel.
     */
    private fun approvalUpdated(activity: AppCompatActivity?) {
        // Only the first approval screen is used, and return ends the whole function.
        activity?.supportFragmentManager?.fragments?.forEach {
            if (it is TSFragment<*> && it.viewModel is ApprovalViewModel) {
                Timber.i("approvalWithExistingApproval: Found existing approval")
                val viewModel = (it.viewModel as ApprovalViewModel)
                viewModel.requestRefresh()
                return
            }
        }
    }

    /**
     * Neither checks nor sets performingOperation and attaches no defaultListener, so it can run
     * beside another operation and never removes UI.
     */
    fun logout(action: TSJourney,
               invokeConfig: InvokeConfig = InvokeConfig()) {

        // Still updates the shared context, so logoutObserver receives this action.
        val clientContext = modifyClientContext(this, action, invokeConfig.clientContext)

        sdk.logout().also {
            it.addListener(logoutObserver.withClientContext(clientContext))
            it.addListener(object : ObservableFuture.Listener<Boolean, AuthenticationError> {
                override fun onComplete(result: Boolean?) {
                    // Any completion, whatever the Boolean, resets the shared session flag.
                    hasActiveSession = false
                }

                override fun onReject(e: AuthenticationError) {
                    // Same two codes that defaultListener treats as an ended session; any other
                    // rejection leaves the flag as it was.
                    when (e.errorCode) {
                        AuthenticationErrorCode.SessionRequired,
                        AuthenticationErrorCode.ControlFlowExpired -> {
                            hasActiveSession = false
                        }
                        else -> Timber.d("defaultListener#onReject still has an active session")
                    }
                }
            })
        }
    }

    //endregion
    //region private funcs
    protected fun <V> defaultListener(clientContext: Map<String, Any>, shouldRemoveUI: Boolean) = object : ObservableFuture.Listener<V, AuthenticationError> {
        // V lets one listener fit futures of any result type, since only the error type is fixed.
        // Success marks a session active for the whole process, for every operation that attaches
        // this listener, including bind and configuration.
        override fun onComplete(v: V) {
            didEndJourneyExecution()
            hasActiveSession = true
            Timber.d("defaultListener#onComplete still has an active session")

            // Views tied to this context are removed only when the InvokeConfig asks for it, on
            // success and failure alike.
            if (shouldRemoveUI) {
                DefaultUIHandlerHostingContext.removeViews(clientContext)
            }
        }

        override fun onReject(e: AuthenticationError) {
            didEndJourneyExecution()

            // Only these two codes are taken to mean the session has ended; any other code leaves
            // hasActiveSession as it was.
            when (e.errorCode) {
                AuthenticationErrorCode.SessionRequired,
                AuthenticationErrorCode.ControlFlowExpired -> {
                    hasActiveSession = false
                }
                else -> Timber.d("defaultListener#onReject still has an active session")
            }

            if (shouldRemoveUI) {
                DefaultUIHandlerHostingContext.removeViews(clientContext)
            }
        }
    }

    /**
     * Returns the shared defaultHostingClientContext itself, not a copy, so every operation gets
     * the same map object. Caller entries build up across calls and are never removed, the action
     * key is overwritten each time, and an approval's skip-UI entry is taken out.
     */
    protected fun modifyClientContext(vm: DefaultUIViewModel,
                                      action: TSJourney,
                                      clientContext: Map<String, Any>? = null): MutableMap<String, Any> {
        // The removal comes before the merge, so a "ts_skip_ui" entry in the caller's context
        // survives into this operation, while one set by an earlier approval does not.
        vm.defaultHostingClientContext.remove("ts_skip_ui")
        // A null context merges nothing; caller entries overwrite same-named ones left from
        // earlier calls.
        clientContext?.let {
            vm.defaultHostingClientContext.putAll(clientContext)
        }
        return vm.defaultHostingClientContext.also {
            // Written last, so any "ts_action" entry in the caller's context is replaced by the
            // action argument.
            it[DefaultUIViewModel.CLIENT_CONTEXT_ACTION] = action
        }
    }
    //endregion
}
