/*
 * Opens the customer screen from the camera screen and covers three of its paths. First, an
 * identity typed there is saved to the app's DataStore, read by a newly made model and sent with
 * that model's next upload. Second, the About entry shows the version, and its check toasts that
 * the app is up to date. Third, the privacy policy entry loads its page in a WebView whose
 * progress bar hides once the page has finished.
 */
package jp.co.melnetec.vrstatemetacamera.ui.screen

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import jp.co.melnetec.vrstatemetacamera.MainActivity
import jp.co.melnetec.vrstatemetacamera.R
import jp.co.melnetec.vrstatemetacamera.ServersRule
import jp.co.melnetec.vrstatemetacamera.app
import jp.co.melnetec.vrstatemetacamera.data.model.PhotoDevice
import jp.co.melnetec.vrstatemetacamera.data.repository.deviceDataStore
import jp.co.melnetec.vrstatemetacamera.launchApp
import jp.co.melnetec.vrstatemetacamera.str
import jp.co.melnetec.vrstatemetacamera.viewmodel.SharedViewModel
import jp.co.melnetec.vrstatemetacamera.viewmodel.SharedViewModelFactory
import jp.co.melnetec.vrstatemetacamera.waitFor
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CustomerAboutPrivacyTest {
    @get:Rule(order = 0)
    val servers = ServersRule()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    /**
     * Matches any node that has a progress range, so it finds the loading indicator whatever its
     * form.
     */
    private val progressBar = SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)

    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * The camera is granted so the camera screen, with its control for the customer screen,
     * appears once the splash has passed.
     */
    private fun openCustomer(): ActivityScenario<MainActivity> {
        val scenario = launchApp(grantCamera = true)
        rule.mainClock.advanceTimeBy(3000)
        rule.waitFor { true }
        rule.onNodeWithContentDescription("AV键").performClick()
        rule.waitFor { shows(str(R.string.user_key)) }
        return scenario
    }

    /**
     * Leaving the customer screen is detected by its user_key label going away.
     */
    private fun openEntry(label: Int) {
        rule.onNodeWithText(str(label)).performClick()
        rule.waitFor { !shows(str(R.string.user_key)) }
    }

    /**
     * Searches the view tree depth first and returns the first WebView found, or null when there
     * is none.
     */
    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun identityTypedOnTheCustomerScreenIsKeptAndSentWithTheNextUpload() {
        openCustomer()
        // The test assumes the three text fields come in the order id, key, context.
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("user-7")
        fields[1].performTextInput("k3y")
        fields[2].performTextInput("ctx")

        // The typed identity lands in the app's DataStore before a new model reads it.
        rule.waitFor { runBlocking { app.deviceDataStore.data.first() }[stringPreferencesKey("user_context")] == "ctx" }
        // A model reads the identity once in its init, through data.first(), so it has to be made
        // after the save has landed.
        val fresh = SharedViewModelFactory(app).create(SharedViewModel::class.java)
        rule.waitFor { fresh.userId.value == "user-7" && fresh.userKey.value == "k3y" && fresh.userContext.value == "ctx" }
        // The bitmap is passed in, so neither a held photo nor picked images are used.
        fresh.sendToDevice(PhotoDevice(id = "F1", name = "Hall"), listOf(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)), onProgress = {}, onSent = {})
        rule.waitFor { servers.server.uploads.isNotEmpty() }
        val upload = servers.server.uploads.last()
        // The stub records the user key as a bearer token and the device id under devid, alongside
        // the three identity fields.
        assertEquals("Bearer k3y", upload.authorization)
        assertEquals(mapOf("user_id" to "user-7", "user_key" to "k3y", "user_context" to "ctx", "devid" to "F1"), upload.fields)
        assertEquals(1, upload.images.size)
    }

    @Test
    fun aboutShowsTheVersionAndItsCheckToastsLatest() {
        openCustomer()
        openEntry(R.string.about)
        rule.onNodeWithText(str(R.string.version, "1.0.0")).assertExists()
        // Resetting clears toasts from startup so that only the toast from this check can satisfy
        // the wait.
        ShadowToast.reset()
        rule.onNodeWithText(str(R.string.check_update)).performClick()
        rule.waitFor { ShadowToast.getTextOfLatestToast() == str(R.string.update_latest_message) }
    }

    @Test
    fun privacyPolicyLoadsItsPageAndHidesTheProgressBarWhenFinished() {
        val scenario = openCustomer()
        openEntry(R.string.privacy_policy)
        var webView: WebView? = null
        rule.waitFor {
            scenario.onActivity { webView = findWebView(it.window.decorView) }
            webView != null
        }
        val url = shadowOf(webView).lastLoadedUrl
        // The page address is the privacy resource with a fixed query appended.
        assertEquals(str(R.string.app_privacy_url) + "?mode=VPContent&type=main", url)
        rule.onNode(progressBar).assertExists()

        // Robolectric's WebView loads no page, so the test calls the client's onPageFinished
        // itself to end the loading.
        scenario.onActivity { shadowOf(webView).webViewClient.onPageFinished(webView, url) }
        rule.waitFor { rule.onAllNodes(progressBar).fetchSemanticsNodes().isEmpty() }
    }
}
