/*
 * Robolectric tests of initializing the SDK from a v1 scheme: what initializeAndSave stores in
 * preferences and sets as connection settings, how stored settings are read back and removed, how
 * bad schemes store nothing, how withClear clears users and preferences whatever logout returns,
 * and how the deeplink and universal activities report success or failure through their callbacks.
 */
package com.ts.sharedui

import android.content.Intent
import android.net.Uri
import com.ts.mobile.sdk.AuthenticationError
import com.ts.mobile.sdk.AuthenticationErrorCode
import com.ts.mobile.sdk.ConnectionCryptoMode
import com.ts.mobile.sdk.util.ObservableFuture
import com.ts.sharedui.arch.DefaultUIDeeplinkActivity
import com.ts.sharedui.arch.DefaultUIInit
import com.ts.sharedui.arch.DefaultUIUniversalActivity
import com.ts.sharedui.util.transmitPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Initializing the SDK from settings, schemes and links. */
@RunWith(RobolectricTestRunner::class)
class InitTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use reads the preferences of the current application.
     */
    private val pref get() = app.transmitPreferences

    @Test
    fun initializeAndSaveFromScheme() {
        val future = DefaultUIInit.initializeAndSave(app, SCHEME)!!
        val outcome = outcomeOf(future)
        idle()
        assertEquals(listOf("https://h:8443/p", "a1", "n", "t", "r", "None"),
            listOf("connection_url", "connection_app", "connection_token_name", "connection_token", "realm", "connection_mode_list").map { pref.getString(it, null) })
        assertEquals(listOf("https://h:8443/p", "a1", "n", "t", "r", ConnectionCryptoMode.None), settingsOf(sdk.connectionSettings))
        // The future completes with true once the looper runs.
        assertEquals(listOf<Any?>(true), outcome)

        sdk.connectionSettings = null
        // With settings cleared, initialize rebuilds them from the stored preferences alone.
        DefaultUIInit.initialize(app)!!
        assertEquals(listOf("https://h:8443/p", "a1", "n", "t", "r", ConnectionCryptoMode.None), settingsOf(sdk.connectionSettings))
        assertEquals(settingsOf(sdk.connectionSettings), settingsOf(DefaultUIInit.fetchConnection(app)))

        DefaultUIInit.removeConnection(app)
        // Every key starting with connection, and realm, must be gone; initialize then has nothing
        // to use.
        assertEquals(emptySet<String>(), pref.all.keys.filter { it.startsWith("connection") || it == "realm" }.toSet())
        assertNull(DefaultUIInit.initialize(app))
    }

    @Test
    fun badSchemesStoreNothing() {
        // Missing aid, a non-numeric secured and a missing secured each return null.
        assertNull(DefaultUIInit.initializeAndSave(app, SCHEME.replace("&aid=a1", "")))
        assertNull(DefaultUIInit.initializeAndSave(app, SCHEME.replace("secured=1", "secured=yes")))
        assertNull(DefaultUIInit.initializeAndSave(app, SCHEME.replace("secured=1&", "")))
        // Nothing may be stored by any of these failures.
        assertEquals(emptyMap<String, Any>(), pref.all)
    }

    @Test
    fun withClearClearsWhetherLogoutCompletesOrRejects() {
        DefaultUIInit.initializeAndSave(app, SCHEME)
        idle()
        sdk.bind("bob", null, null)
        idle()
        val completed = outcomeOf(DefaultUIInit.withClear(app))
        idle()
        assertEquals(listOf<Any?>(true), completed)
        // A completed logout leaves no bound user and empty preferences.
        assertEquals(emptyList<String>() to emptyMap<String, Any>(), sdk.boundUserIds to pref.all)

        DefaultUIInit.initializeAndSave(app, SCHEME)
        idle()
        sdk.bind("bob", null, null)
        idle()
        sdk.logout()
        idle()
        val rejected = outcomeOf(DefaultUIInit.withClear(app))
        idle()
        // After logout, withClear rejects with SessionRequired, yet still clears users and
        // preferences.
        assertEquals(AuthenticationErrorCode.SessionRequired, (rejected.single() as AuthenticationError).errorCode)
        assertEquals(emptyList<String>() to emptyMap<String, Any>(), sdk.boundUserIds to pref.all)
    }

    @Test
    fun deeplinkActivityInitializes() {
        val fromLink = open(LinkActivity::class.java, SCHEME)
        assertEquals("success", fromLink.result)
        assertEquals("https://h:8443/p", pref.getString("connection_url", null))

        val fromStored = open(LinkActivity::class.java, null)
        // With no link, the stored connection is used and the default layout is shown.
        assertEquals("success", fromStored.result)
        assertTrue(fromStored.findViewById<android.view.View>(R.id.rootView) != null)

        DefaultUIInit.removeConnection(app)
        val nothingStored = open(LinkActivity::class.java, null)
        // Nothing stored: neither callback runs, but the layout is still set.
        assertEquals(null to true, nothingStored.result to (nothingStored.findViewById<android.view.View>(R.id.rootView) != null))

        val rejected = open(LinkActivity::class.java, SCHEME.replace("token=t", "token="))
        // An empty token fails with InvalidInput, and the layout is still shown.
        assertEquals("failed InvalidInput", rejected.result)
        assertTrue(rejected.findViewById<android.view.View>(R.id.rootView) != null)

        // a link that reaches the running activity is the one its callbacks get
        val running = Robolectric.buildActivity(LinkActivity::class.java, Intent(Intent.ACTION_VIEW)).setup()
        running.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(SCHEME)))
        idle()
        // The callback's payload is the newly delivered intent, not the one the activity started
        // with.
        assertEquals("success" to SCHEME, running.get().result to running.get().payload?.dataString)
    }

    @Test
    fun universalActivityInitializesFromFirebaseLink() {
        val activity = open(UniversalActivity::class.java, null)
        // A Firebase link is handled like a scheme link and stores the connection.
        activity.onNewFirebaseLink(Uri.parse(SCHEME))
        idle()
        assertEquals("success", activity.result)
        assertEquals("a1", pref.getString("connection_app", null))
    }

    private fun <A : DefaultUIDeeplinkActivity> open(type: Class<A>, link: String?): A =
        Robolectric.buildActivity(type, Intent(Intent.ACTION_VIEW).setData(link?.let(Uri::parse))).setup().get().also { idle() }

    /**
     * Collects the future's result or error in arrival order.
     */
    private fun outcomeOf(future: ObservableFuture<Boolean, AuthenticationError>) = mutableListOf<Any?>().also { outcome ->
        future.addListener(object : ObservableFuture.Listener<Boolean, AuthenticationError> {
            override fun onComplete(result: Boolean?) { outcome += result }
            override fun onReject(error: AuthenticationError?) { outcome += error }
        })
    }

    private fun settingsOf(s: com.ts.mobile.sdk.SDKConnectionSettings) = listOf(s.serverAddress, s.appId, s.tokenName, s.token, s.realm, s.cryptoMode)

    open class LinkActivity : DefaultUIDeeplinkActivity() {
        override var defaultLayout = R.layout.main_activity
        var result: String? = null
        var payload: Intent? = null

        // Keeps the payload so a test can check which intent reached the callback.
        override fun initializeSuccess(payload: Intent) { result = "success".also { this.payload = payload } }

        override fun initializeFailed(e: AuthenticationError, payload: Intent) { result = "failed ${e.errorCode}" }
    }

    class UniversalActivity : DefaultUIUniversalActivity() {
        override var defaultLayout = R.layout.main_activity
        var result: String? = null

        override fun initializeSuccess(payload: Intent) { result = "success" }

        override fun initializeFailed(e: AuthenticationError, payload: Intent) { result = "failed ${e.errorCode}" }
    }

    companion object {
        /**
         * Holds every parameter initializeAndSave needs; tests remove or alter one at a time.
         */
        const val SCHEME = "v1:initialize?secured=1&server_url=h%3A8443%2Fp&aid=a1&token_name=n&token=t&crypto=none&realm=r"
    }
}
