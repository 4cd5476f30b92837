/*
 * Exercises provision handling on a Robolectric application. ProvisionJsonData accepts or declines
 * a journey's JSON, stores the provision, raises a deltas flag, and merges any auth_server object
 * into the committed SDK connection. The tests also read the provision back through the view
 * model, parse the user association and its menu actions, and load a menu icon. PROVISION is a
 * shared fixture whose first command holds the user association. Variants are made by string
 * replacement on it, so each replaced token must appear in that fixture, or the variant equals the
 * original.
 */
package com.ts.sharedui

import android.widget.ImageView
import com.ts.mobile.sdk.ConnectionCryptoMode
import com.ts.mobile.sdk.JsonDataProcessingResult
import com.ts.mobile.sdk.SDKConnectionSettings
import com.ts.mobile.sdk.util.ObservableFuture
import com.ts.sharedui.arch.DefaultUIInit
import com.ts.sharedui.provision.ProvisionJsonData
import com.ts.sharedui.provision.ProvisionJsonData.PromiseAuthServerResult
import com.ts.sharedui.provision.ProvisionJsonData.hasDeltas
import com.ts.sharedui.provision.ProvisionJsonData.setHasDeltas
import com.ts.sharedui.provision.TSMenuAction
import com.ts.sharedui.provision.TSMenuActionsGroup
import com.ts.sharedui.provision.TSUserAssociation
import com.ts.sharedui.util.transmitPreferences
import com.zalrivia.eac.AppJobsTest.Companion.PROVISION
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Provision data, user association and menu actions. */
@RunWith(RobolectricTestRunner::class)
class ProvisionTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun storeFetchRemoveAndDeltas() {
        // A JSON object whose commands hold no provision makes promise return null, which is what
        // lets AuthClientUIHandler fall back to the default handling.
        assertNull(ProvisionJsonData.promise(JSONObject("""{"commands":[{"command":"other"}]}"""), app))
        var answer: JsonDataProcessingResult? = null
        // The listener must run before the next line, so the future is already resolved when
        // promise returns; were it resolved later, answer would still be null and the !! below
        // would throw.
        ProvisionJsonData.promise(JSONObject(PROVISION), app)!!.addListener(object : ObservableFuture.Listener<JsonDataProcessingResult, Void> {
            override fun onComplete(result: JsonDataProcessingResult) { answer = result }
            override fun onReject(error: Void?) = Unit
        })
        assertTrue(answer!!.continueProcessing)
        assertEquals("alice", ProvisionJsonData.fetchProvision(app)!!.userAssociation.userId)
        // Storing a provision also raises the deltas flag, and remove clears the stored provision
        // and the flag together.
        assertTrue(app.hasDeltas())

        ProvisionJsonData.remove(app)
        assertNull(ProvisionJsonData.fetchProvision(app))
        assertFalse(app.hasDeltas())
    }

    @Test
    fun authServerUpdatesConnection() {
        // This committed connection is the base that auth_server entries merge into; realm is set
        // after creation because createWithCryptoMode takes no realm.
        DefaultUIInit.commitConnection(app, SDKConnectionSettings.createWithCryptoMode("https://old", "a", "tn", "tv", ConnectionCryptoMode.None).apply { realm = "r" })
        val pref = app.transmitPreferences
        // Inserts an auth_server object just before the fixture's "actions" key, or leaves the
        // fixture as it is for null; for example, provision("{}") yields
        // ...,"auth_server":{},"actions"...
        fun provision(authServer: String?) = JSONObject(PROVISION.replace("\"actions\"", (authServer?.let { "\"auth_server\":$it," } ?: "") + "\"actions\""))

        // The three-argument promise returns a PromiseAuthServerResult, not a future; an object
        // with no provision gives all three flags false.
        assertEquals(PromiseAuthServerResult(false, false, false), ProvisionJsonData.promise(JSONObject("{}"), app, pref))
        // With a provision but no auth_server, only the first flag is set, and the provision is
        // still stored with deltas raised.
        assertEquals(PromiseAuthServerResult(true, false, false), ProvisionJsonData.promise(provision(null), app, pref))
        assertEquals("alice" to true, ProvisionJsonData.fetchProvision(app)!!.userAssociation.userId to app.hasDeltas())
        // Changing the tokens and app id sets the second flag but not the third.
        assertEquals(PromiseAuthServerResult(true, true, false),
            ProvisionJsonData.promise(provision("""{"token_id":"tn2","token_value":"tv2","app_id":"a2"}"""), app, pref))
        // A new url and crypto set all three flags; cryptoFromString matches case-insensitively,
        // so "full" becomes ConnectionCryptoMode.Full.
        assertEquals(PromiseAuthServerResult(true, true, true),
            ProvisionJsonData.promise(provision("""{"url":"https://new","crypto":"full"}"""), app, pref))
        // Keys absent from an auth_server keep their committed values: the tokens and app id from
        // the earlier update and the original realm survive the url and crypto change.
        DefaultUIInit.fetchConnection(app).run {
            assertEquals(listOf("https://new", "a2", "tn2", "tv2", "r", ConnectionCryptoMode.Full), listOf(serverAddress, appId, tokenName, token, realm, cryptoMode))
        }
        // A realm change on its own also sets the third flag, unlike the token change above.
        assertEquals(PromiseAuthServerResult(true, true, true),
            ProvisionJsonData.promise(provision("""{"realm":"r2"}"""), app, pref))
    }

    @Test
    fun getProvisionRefreshesAfterDeltas() {
        ProvisionJsonData.promise(JSONObject(PROVISION), app)
        // The provision is stored first; newProcess then drops the cached factory and session
        // flag, so the activity gets a fresh view model for this Application.
        newProcess()
        val vm = Robolectric.buildActivity(HostActivity::class.java).setup().get().viewModel
        assertEquals("alice", vm.getProvision().userAssociation.userId)
        ProvisionJsonData.promise(JSONObject(PROVISION.replace("\"alice\"", "\"ann\"")), app)
        app.setHasDeltas()
        // Once the provision is stored again under a new user id and the deltas flag is raised,
        // getProvision returns the new user.
        assertEquals("ann", vm.getProvision().userAssociation.userId)
    }

    @Test
    fun userAssociationAndMenuActions() {
        // parseProvision takes the text of a single command object, here the fixture's first.
        val association = ProvisionJsonData.parseProvision(JSONObject(PROVISION).getJSONArray("commands").getJSONObject(0).toString())!!.userAssociation
        assertEquals("qr", association.findAction("QR_LOGIN")!!.journeyId)
        assertNull(association.findAction("missing"))
        // An association with only branding gets empty action lists rather than null, so callers
        // can take their size or iterate without checks.
        val empty = ProvisionJsonData.gson.fromJson("""{"branding":{}}""", TSUserAssociation::class.java)
        assertEquals(0 to 0, empty.actions.size to empty.customActionsGroup.size)

        val group = ProvisionJsonData.gson.fromJson("""{"group_id":"g","actions":[{"policy_id":"p","label":"Pay","icon":"https://i.example/p.png"},{"policy_id":"q"}]}""",
            TSMenuActionsGroup::class.java)
        // A menu action with no label or icon reads both as empty strings.
        assertEquals(listOf("Pay" to "https://i.example/p.png", "" to ""), group.actions!!.map { it.label to it.icon })
        val fromResources = TSMenuAction(app, "p", R.string.app_name, R.drawable.ts_ic_auth_fingerprint, executionType = null, generatorName = null)
        assertEquals(app.getString(R.string.app_name) to "android.resource://com.zalrivia.eac/drawable/ts_ic_auth_fingerprint", fromResources.label to fromResources.icon)

        val image = ImageView(app)
        // The group displays through TSMenu.displayImage; the assertion needs only some drawable,
        // which the placeholder supplies even if the icon is never loaded.
        group.displayImage(image, R.drawable.ts_ic_auth_fingerprint)
        assertTrue(image.drawable != null)
    }
}
