/*
 * Checks DefaultUIViewModel against the SDK instance inside a Robolectric host activity. Each step
 * calls a journey method, idles the main looper, and then compares the requests recorded on
 * sdk.server and what Recorder observers received. Before each test, process statics are reset, a
 * fresh HostActivity and view model are built, the user id is set, a connection is initialized and
 * saved, and policy p is added to the server's policies. Every test therefore starts with policy p
 * in place and no session. Several tests set the static hasActiveSession by hand so that a step
 * starts from a known session state.
 */
package com.ts.sharedui

import com.ts.mobile.sdk.AuthenticationError
import com.ts.mobile.sdk.AuthenticationErrorCode
import com.ts.mobile.sdk.AuthenticationResult
import com.ts.mobile.sdk.MobileApprovePushRequestPayload
import com.ts.sdk.ui.controlflow.promise.scan.qr.TSScanQrPromise
import com.ts.sdk.ui.views.QrCodeAnalyzer
import com.ts.sharedui.arch.DefaultUIInit
import com.ts.sharedui.arch.DefaultUIViewModel
import com.ts.sharedui.arch.InvokeConfig
import com.ts.sharedui.provision.ExecutionType
import com.ts.sharedui.provision.TSAction
import com.zalrivia.eac.AppJobsTest.Companion.frame
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The view model's journeys, TOTP, sessions, approvals, logout and clearing. */
@RunWith(RobolectricTestRunner::class)
class ViewModelTest {
    private lateinit var host: HostActivity
    private lateinit var vm: DefaultUIViewModel

    @Before
    fun hostAndInitialize() {
        // Without this reset, the view model factory would keep an earlier test's Application and
        // the session flag would carry over between tests.
        newProcess()
        host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        vm = host.viewModel
        // The id is set in mixed case, while the requests below carry it lower-cased.
        vm.userId = "Bob"
        DefaultUIInit.initializeAndSave(RuntimeEnvironment.getApplication(), InitTest.SCHEME)
        // Lets initialization finish before any journey starts.
        idle()
        sdk.server.policies["p"] = null
    }

    @Test
    fun journeysReachSdkAndObservers() {
        // observe binds the recorder to the host's lifecycle; the host is already resumed, so
        // values reach it.
        val bound = Recorder<AuthenticationResult, AuthenticationError>().also { vm.bindObserver.observe(host, it) }
        // The client context entry and the params pass through to the request, which also receives
        // a ts_action entry.
        vm.bind(invokeConfig = InvokeConfig(mapOf("k" to "v"), JSONObject().put("p", 1)))
        // Issued while the bind is still pending; the request read next is still the bind.
        vm.authenticate(TSAction("ignored", "p"))
        idle()
        val bind = sdk.server.requests.last()
        // bind's ts_action has the key "bind" even though no action was passed to it.
        assertEquals(listOf("bind", "bob", 1, "v", "bind"),
            listOf(bind.kind, bind.userId, bind.params.get("p"), bind.clientContext["k"], (bind.clientContext["ts_action"] as TSAction).key))
        assertEquals(1, bound.received.size)
        assertEquals("bind", (bound.contexts.single()!!["ts_action"] as TSAction).key)
        // A completed bind both sets the shared session flag and binds the user in the SDK.
        assertTrue(DefaultUIViewModel.hasActiveSession && sdk.isBoundForUser("bob"))

        val authenticated = Recorder<AuthenticationResult, AuthenticationError>().also { vm.authenticationObserver.observe(host, it) }
        vm.authenticate(TSAction("a", "p"))
        idle()
        vm.invoke(TSAction("i", "p"))
        idle()
        vm.anonymous(TSAction("n", "p"))
        idle()
        // Each method maps to its own request kind and carries the action's policy id and key.
        assertEquals(listOf("authenticate:p:a", "invoke:p:i", "anonymous:p:n"), sdk.server.requests.takeLast(3).map { "${it.kind}:${it.policyId}:${(it.clientContext["ts_action"] as TSAction).key}" })
        // Of the three journeys above, two deliver a result to authenticationObserver.
        assertEquals(2, authenticated.received.filterIsInstance<AuthenticationResult>().size)
    }

    @Test
    fun completionRemovesSdkScreensAndOnlySessionErrorsEndSession() {
        host.switchScreen(AppScreen())
        // idle commits the screen switch before the fragments are read.
        val screen = host.supportFragmentManager.also { idle() }.fragments.single()
        // Built with the host's client context, the scan promise presents an SDK screen above the
        // app screen.
        TSScanQrPromise(null, host.clientContext, "scan", com.ts.mobile.sdk.QrCodeFormat.Binary)
        idle()
        vm.bind()
        idle()
        val restored = host.fcm.findCurrentFragment()
        // Completing bind removes the SDK screen, and the app screen comes back as a new instance.
        assertTrue(restored is AppScreen && restored !== screen)

        // With shouldRemoveUI false the screens stay; clearing the user's data during this journey
        // leaves the session flag set.
        vm.authenticate(TSAction("a", "p"), InvokeConfig(shouldRemoveUI = false))
        sdk.clearDataForUser("bob")
        idle()
        assertTrue(DefaultUIViewModel.hasActiveSession)
        // After logout, the invoke fails for lack of a session, and only that failure clears the
        // flag.
        sdk.logout()
        vm.invoke(TSAction("i", "p"))
        idle()
        assertFalse(DefaultUIViewModel.hasActiveSession)
    }

    @Test
    fun totpRegularChallengeNotProvisionedAndCanonical() {
        val session = Recorder<Boolean, AuthenticationError>().also { vm.sessionObserver.observe(host, it) }
        vm.totp(TSAction("otp", generatorName = "g"))
        // With no generator provisioned for the user, totp rejects at once, before any idle.
        assertEquals(AuthenticationErrorCode.TotpNotProvisioned, (session.received.single() as AuthenticationError).errorCode)

        // Generators are keyed as user id, a slash, then the generator name.
        sdk.server.totpGenerators.add("bob/g")
        vm.totp(TSAction("otp", generatorName = "g"))
        idle()
        vm.totp(TSAction("otp", executionType = ExecutionType.CHALLENGE, generatorName = "g"))
        idle()
        // Regular and challenge execution map to different request kinds.
        assertEquals(listOf("totp", "totp-challenge"), sdk.server.requests.takeLast(2).map { it.kind })

        // going back from the canonical scan starts no session
        DefaultUIViewModel.hasActiveSession = false
        vm.totp(TSAction("otp", executionType = ExecutionType.CANONICAL))
        idle()
        // Going back from the scan screen reports false to sessionObserver.
        host.onBackPressed()
        assertEquals(false to false, session.received.last() to DefaultUIViewModel.hasActiveSession)

        vm.totp(TSAction("otp", executionType = ExecutionType.CANONICAL))
        idle()
        val scanner = host.fcm.findCurrentFragment() as TSScanQrPromise.ScanFragment
        // Feeds a frame to the scanner view's analyzer, as a camera would.
        QrCodeAnalyzer(scanner.requireView() as com.ts.sdk.ui.views.QrScannerView).analyze(frame("otpauth://totp/bob"))
        idle()
        // The scanned code produces a totp-canonical request.
        assertEquals("totp-canonical:b3RwYXV0aDovL3RvdHAvYm9i", sdk.server.requests.last().kind)
        // After the first rejection, the results are true for regular, true for challenge, false
        // for the back press and true for the canonical scan.
        assertEquals(listOf(true, true, false, true), session.received.drop(1))
    }

    @Test
    fun configurationAndDeviceManagementSessions() {
        val session = Recorder<Boolean, AuthenticationError>().also { vm.sessionObserver.observe(host, it) }
        vm.bind()
        idle()
        vm.configuration(TSAction("config"))
        idle()
        vm.deviceManagement(TSAction("devices"))
        idle()
        assertEquals(listOf("configuration", "device-management"), sdk.server.requests.takeLast(2).map { it.kind })
        // Both journeys report true; bind, although observed, adds nothing to sessionObserver.
        assertEquals(listOf<Any?>(true, true), session.received)
    }

    @Test
    fun approvalsFallBackAndRefresh() {
        vm.bind()
        idle()
        sdk.logout()
        val session = Recorder<Boolean, AuthenticationError>().also { vm.sessionObserver.observe(host, it) }
        vm.approval(null)
        idle()
        // With the SDK logged out, approval(null) sends an approvals request and then an
        // approvals-push one for the bound user, and reports a single true.
        assertEquals(listOf("approvals", "approvals-push"), sdk.server.requests.takeLast(2).map { it.kind })
        assertEquals("bob", sdk.server.requests.last().userId)
        assertEquals(listOf<Any?>(true), session.received)

        DefaultUIViewModel.hasActiveSession = false
        vm.approval(MobileApprovePushRequestPayload.createWithUserId("bob"), shouldShowViewIfNoApprovals = false)
        idle()
        assertEquals("approvals-push", sdk.server.requests.last().kind)
        // Passing shouldShowViewIfNoApprovals false puts ts_skip_ui true on the push request.
        assertEquals(true, sdk.server.requests.last().clientContext["ts_skip_ui"])

        vm.approval(MobileApprovePushRequestPayload.createWithUserId("bob"))
        idle()
        // With the default, the request is approvals and has no ts_skip_ui entry.
        assertEquals("approvals" to null, sdk.server.requests.last().let { it.kind to it.clientContext["ts_skip_ui"] })

        val screen = ApprovalScreen()
        // commitNow adds both screens at once; only ApprovalScreen has the approvals view model.
        host.supportFragmentManager.beginTransaction().add(OtherScreen(), "other").add(screen, "approvals").commitNow()
        vm.approval(null)
        vm.approval(null, activity = host)
        // Two calls count a single refresh on the open approvals screen, and OtherScreen, whose
        // view model is not the approvals one, is passed over.
        assertEquals(1, screen.viewModel.refreshRequests)
    }

    @Test
    fun logoutAndClearing() {
        val logout = Recorder<Boolean, AuthenticationError>().also { vm.logoutObserver.observe(host, it) }
        vm.bind()
        idle()
        vm.logout(TSAction("logout"))
        idle()
        // The flag is set by hand after logout, so it claims a session the SDK lacks; the second
        // logout rejects with SessionRequired, and the flag ends false.
        DefaultUIViewModel.hasActiveSession = true
        vm.logout(TSAction("logout"))
        idle()
        assertEquals(true, logout.received.first())
        assertEquals(AuthenticationErrorCode.SessionRequired, (logout.received.last() as AuthenticationError).errorCode)
        assertFalse(DefaultUIViewModel.hasActiveSession)

        // A second bound user lets clearing be checked per user.
        sdk.bind("ann", null, null)
        idle()
        vm.clearUser("ann")
        assertEquals(listOf("bob"), vm.boundUsersList)
        // clearAll is a property whose read clears every bound user.
        vm.clearAll
        assertEquals(emptyList<String>(), vm.boundUsersList)
    }
}
