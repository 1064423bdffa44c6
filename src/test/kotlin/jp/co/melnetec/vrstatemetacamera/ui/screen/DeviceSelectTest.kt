/*
 * Tests the screen that lists devices after gallery images are picked. Tapping a row uploads the
 * images to that device, and a scanned code opens a dialog that creates one. galleryImage builds
 * real PNG bytes and registers them with Robolectric's content resolver under a content URI.
 * pickFromGallery answers the gallery button's activity-for-result request with a ClipData of
 * those URIs. The gate latch is shared between the image reads and the test; it starts at zero so
 * reads pass straight through, and a test swaps in a closed one to hold an upload mid-way.
 * ServersRule supplies the upload server whose status the tests set and whose recorded uploads
 * they read.
 */
package jp.co.melnetec.vrstatemetacamera.ui.screen

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import jp.co.melnetec.vrstatemetacamera.MainActivity
import jp.co.melnetec.vrstatemetacamera.R
import jp.co.melnetec.vrstatemetacamera.ServersRule
import jp.co.melnetec.vrstatemetacamera.app
import jp.co.melnetec.vrstatemetacamera.data.model.PhotoDevice
import jp.co.melnetec.vrstatemetacamera.data.repository.deviceDataStore
import jp.co.melnetec.vrstatemetacamera.launchApp
import jp.co.melnetec.vrstatemetacamera.model
import jp.co.melnetec.vrstatemetacamera.str
import jp.co.melnetec.vrstatemetacamera.waitFor
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking

/** A gallery image: a PNG of that size behind a content URI; each read runs beforeRead first. */
internal fun galleryImage(name: String, width: Int, height: Int, beforeRead: () -> Unit = {}): Uri {
    // A blank bitmap of the given size, compressed to PNG at quality 100; the tests only look at
    // its size.
    val bytes = ByteArrayOutputStream().also {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()
    val uri = Uri.parse("content://test.images/$name")
    // The supplier runs on every open, so beforeRead can block each read, and a fresh stream over
    // the same bytes lets repeated reads see the whole file.
    shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { beforeRead(); bytes.inputStream() }
    return uri
}

/** Picks the images through the camera screen's gallery button: one at once, several after confirming. */
internal fun ComposeTestRule.pickFromGallery(scenario: ActivityScenario<MainActivity>, vararg uris: Uri) {
    onNodeWithContentDescription("图片选择按钮").performClick()
    scenario.onActivity { activity ->
        val request = shadowOf(activity).nextStartedActivityForResult
        // The first URI seeds the ClipData and the rest are added as items, as a multi-select
        // result holds them; uris must not be empty.
        val clip = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        // Delivers RESULT_OK with the clip, as if the picker had returned.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
    }
    // Several images bring up a confirm step that needs its continue button pressed; a single
    // image skips it.
    if (uris.size > 1) onNodeWithText("继续").performClick()
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DeviceSelectTest {
    @get:Rule(order = 0)
    val servers = ServersRule()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * A latch with count 0 never blocks await, so reads go through until a test sets a count-1
     * latch.
     */
    private var gate = CountDownLatch(0)

    // The saved devices outlive a test (the DataStore is process-wide), so each starts without any.
    @Before
    fun noSavedDevices() = runBlocking<Unit> { app.deviceDataStore.edit { it.clear() } }

    /**
     * Returns false instead of failing when no node matches, for use in waitFor.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    // The images are read when sent, after the gate opens.
    private fun pickTwoImages() {
        // Waits at most 10 seconds, so a missed countDown slows the test rather than hanging it;
        // the trailing Unit gives the lambda the () -> Unit type, since await returns Boolean.
        val wait = { gate.await(10, TimeUnit.SECONDS); Unit }
        // A 40x30 and a 30x40 image, so the upload check can tell their order and orientation
        // apart.
        rule.pickFromGallery(scenario, galleryImage("a", 40, 30, wait), galleryImage("b", 30, 40, wait))
        rule.waitFor { shown(str(R.string.select_frame)) }
    }

    private fun openList() {
        // Opens the app on the camera screen with two devices saved, then picks the images that
        // lead to the list.
        scenario = launchApp(grantCamera = true)
        rule.mainClock.advanceTimeBy(3000)
        scenario.model().apply {
            addPhotoDevice(PhotoDevice(id = "A1", name = "Living"))
            addPhotoDevice(PhotoDevice(id = "B2", name = "Kitchen"))
        }
        pickTwoImages()
    }

    @Test
    fun rowClickSendsThePickedImagesToThatDeviceWithProgressAndStaysOnTheListWhenItFails() {
        openList()
        // The upload check expects these three values in the form fields and k1 as the bearer
        // token.
        scenario.model().saveCustomer("u1", "k1", "c1")
        rule.onNodeWithText("Living").assertIsDisplayed()
        // The server first answers 500, to show that a failed upload drops the progress and leaves
        // the list shown.
        servers.server.uploadStatus = 500
        rule.onNodeWithText("Kitchen").performClick()
        rule.waitFor { ShadowToast.getTextOfLatestToast() == str(R.string.upload_failed) }
        rule.onNodeWithText(str(R.string.uploading)).assertDoesNotExist()
        rule.onNodeWithText("Living").assertIsDisplayed()

        servers.server.uploadStatus = 200
        // A new count-1 latch blocks every image read, holding the upload at its start so the
        // uploading text and 0% can be seen.
        gate = CountDownLatch(1)
        rule.onNodeWithText("Kitchen").performClick()
        rule.onNodeWithText(str(R.string.uploading)).assertIsDisplayed()
        rule.onNodeWithText("0%").assertIsDisplayed()
        // Opening the gate lets the reads and the upload finish.
        gate.countDown()
        rule.waitFor { ShadowToast.getTextOfLatestToast() == str(R.string.upload_success) }
        // single() requires exactly one recorded upload, so the one answered with 500 is not among
        // them.
        val upload = servers.server.uploads.single()
        assertEquals(mapOf("user_id" to "u1", "user_key" to "k1", "user_context" to "c1", "devid" to "B2"), upload.fields)
        assertEquals("Bearer k1", upload.authorization)
        // Decoding what was sent shows both images arrived in picked order with their sizes kept.
        assertEquals(listOf(40 to 30, 30 to 40), upload.images.map { BitmapFactory.decodeByteArray(it, 0, it.size).let { b -> b.width to b.height } })
        rule.waitFor { !shown(str(R.string.select_frame)) }
        // After a success the list closes and the shoot button of the camera screen is back.
        rule.onNodeWithContentDescription("拍摄按钮").assertIsDisplayed()
    }

    @Test
    fun onlyAScannedCodeOpensTheCreateDialogAndSavingAddsTheDevice() {
        openList()
        val model = scenario.model()
        rule.onNodeWithText(str(R.string.save)).assertDoesNotExist()
        // Setting the barcode on the model is what a scan does; only then does the create dialog
        // appear.
        model.setBarcode("QR-9")
        rule.waitFor { shown(str(R.string.save)) }
        rule.onNodeWithText("QR-9").assertIsDisplayed()
        rule.onNodeWithText(str(R.string.save)).performClick()
        // Saving without edits uses the code as id and the my_frame string as name.
        rule.waitFor { model.getPhotoDeviceById("QR-9")?.name == str(R.string.my_frame) }
        rule.onNodeWithText(str(R.string.save)).assertDoesNotExist()
        rule.onNodeWithText("QR-9").assertIsDisplayed()
        // Back at the camera and into the list again: the code is taken, no dialog opens for it.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitFor { !shown(str(R.string.select_frame)) }
        // Picking again reopens the list; the code is already a device, so no dialog should come.
        pickTwoImages()
        // waitFor { true } only lets pending work settle before the check.
        rule.waitFor { true }
        rule.onNodeWithText(str(R.string.save)).assertDoesNotExist()
    }
}
