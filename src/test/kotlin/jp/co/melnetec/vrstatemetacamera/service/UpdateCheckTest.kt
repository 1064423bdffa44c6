/*
 * Tests the update check against a stub server whose channel file each test rewrites before the
 * app or model starts. serve writes two channels: a store channel at version 99.0 and a manual
 * channel at the given version, with one locale entry. The second test shows that the manual entry
 * is the one read here, since the store's 99.0 would otherwise count as newer and clear isLatest.
 * The tests cover three cases: a newer version opens the dialog, the same version shows no dialog,
 * and an unreadable reply leaves the app running and toasts the failure of a check the user
 * started.
 */
package jp.co.melnetec.vrstatemetacamera.service

import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import jp.co.melnetec.vrstatemetacamera.R
import jp.co.melnetec.vrstatemetacamera.ServersRule
import jp.co.melnetec.vrstatemetacamera.app
import jp.co.melnetec.vrstatemetacamera.launchApp
import jp.co.melnetec.vrstatemetacamera.model
import jp.co.melnetec.vrstatemetacamera.str
import jp.co.melnetec.vrstatemetacamera.waitFor
import jp.co.melnetec.vrstatemetacamera.viewmodel.SharedViewModel
import jp.co.melnetec.vrstatemetacamera.viewmodel.SharedViewModelFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    @get:Rule(order = 0)
    val servers = ServersRule()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    /**
     * The locale entry's key and address both come from locale, so a test can tell which address
     * the check picked.
     */
    private fun serve(version: String, locale: String = "ja-JP") {
        servers.channelFile.writeText(
            """{"channels":[{"channel":"store","name":"x","version":"99.0","downloadUrl":"https://d.example/store"},
              {"channel":"manual","name":"x","version":"$version","downloadUrl":"https://d.example/manual",
               "locales":{"$locale":{"name":"x","downloadUrl":"https://d.example/$locale"}}}]}"""
        )
    }

    @Test
    fun newerVersionShowsTheDialogWhoseButtonOpensTheLocaleDownload() {
        // The expected address is the en-US entry's rather than the channel's own, so a locale
        // entry matching the running locale takes its place.
        serve("1.0.1", locale = "en-US")
        // No rule is passed, so the permission request stays unanswered; the dialog comes from the
        // startup check alone.
        launchApp(grantCamera = false)
        rule.waitFor { rule.onAllNodesWithText("アップデート通知").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("受け取る").performClick()
        // openDownloadUrl starts the intent from the application context, which is why it is read
        // from the application shadow and carries FLAG_ACTIVITY_NEW_TASK.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://d.example/en-US", intent.dataString)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        rule.onNodeWithText("アップデート通知").assertDoesNotExist()
    }

    @Test
    fun sameVersionIsLatestAndShowsNoDialog() {
        // The test treats 1.0.0b as this build's own version: the check still records the manual
        // address but leaves isLatest true.
        serve("1.0.0b")
        // A model made straight from the factory runs its startup check without any activity.
        // downloadUrl turning non-null marks that check as finished.
        val model = SharedViewModelFactory(app).create(SharedViewModel::class.java)
        rule.waitFor { model.downloadUrl.value != null }
        assertEquals("https://d.example/manual", model.downloadUrl.value)
        assertTrue(model.isLatest.value)
        // The startup check sets needShowUpdateDialog to the negation of isLatest, so the flag
        // stays false here.
        assertFalse(model.needShowUpdateDialog.value)
    }

    @Test
    fun brokenServerKeepsTheAppRunningAndTheUsersCheckToastsFailure() {
        servers.channelFile.writeText("not json")
        val model = launchApp(grantCamera = false).model()
        // Waits until the app has passed the splash to the permission text before the user starts
        // a check.
        rule.waitFor { rule.onAllNodesWithText(str(R.string.camera_permission_required)).fetchSemanticsNodes().isNotEmpty() }
        model.checkUpdateVersion(true)
        rule.waitFor { ShadowToast.getTextOfLatestToast() == str(R.string.update_failed_message) }
        // isLatest starts true and a failed check leaves it so, which means no update dialog
        // appears.
        assertTrue(model.isLatest.value)
    }
}
