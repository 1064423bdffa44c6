/*
 * Covers the ways a photo reaches the device list: shooting with CameraStandIn and saving the
 * preview into MediaStore, and picking gallery images. It also checks the bitmap scaling helper.
 * Robolectric has no MediaStore provider here, so an insert lands at the fixed entry URI, whose
 * output stream the test registers. That lets one test collect the written bytes and another make
 * every write fail. start launches the app and lets three seconds pass; shoot and pick build on
 * it, and pick also checks that the picker is capped at five images. Tests that decode real PNGs
 * switch to native graphics, while the class default stays legacy for the camera preview.
 */
package jp.co.melnetec.vrstatemetacamera.ui.screen

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import jp.co.melnetec.vrstatemetacamera.*
import jp.co.melnetec.vrstatemetacamera.R
import jp.co.melnetec.vrstatemetacamera.data.model.PhotoDevice
import jp.co.melnetec.vrstatemetacamera.data.repository.deviceDataStore
import jp.co.melnetec.vrstatemetacamera.stubs.CameraStandIn
import jp.co.melnetec.vrstatemetacamera.util.PhotoUtils
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY) // the camera stand-in's preview Surface is valid only here
@Config(shadows = [CameraStandIn.FrameSession::class, CameraStandIn.FrameImage::class, CameraStandIn.FrameSurfaceView::class])
class GalleryPreviewTest {
    @get:Rule(order = 0)
    val servers = ServersRule()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun noSavedDevices() = runBlocking<Unit> { app.deviceDataStore.edit { it.clear() } }

    private fun start() {
        scenario = launchApp(grantCamera = true, rule)
        rule.mainClock.advanceTimeBy(3000)
        // waitFor { true } only waits for the UI to reach idle.
        rule.waitFor { true }
    }

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    // Presses the gallery button and answers its picker (of at most five) with these images.
    private fun pick(vararg uris: Uri) {
        rule.onNodeWithContentDescription("图片选择按钮").performClick()
        scenario.onActivity { a ->
            val request = shadowOf(a).nextStartedActivityForResult.intent
            // The request must cap selection at five; a missing extra reads as the default 0 and
            // fails the check.
            assertEquals(5, request.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0))
            val clip = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
            // The first URI seeds the clip and the rest are added as items, the form a
            // multi-select result takes.
            shadowOf(a).receiveResult(request, Activity.RESULT_OK, Intent().apply { clipData = clip })
        }
        rule.waitFor { true }
    }

    // Shoots with the camera stand-in and waits for the preview screen.
    private fun shoot() {
        start()
        // The shutter only works once the camera has bound its use cases.
        rule.waitFor { CameraStandIn.boundUseCases().isNotEmpty() }
        rule.onNodeWithContentDescription("拍摄按钮").performClick()
        // A 20 s timeout covers capture and processing before the save button shows.
        rule.waitFor(20_000) { shown(str(R.string.save)) }
    }

    // With no MediaStore provider here an insert gets <collection>/1, written to this stream.
    private val entry = Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1")
    /**
     * registerOutputStream makes the resolver hand this stream to whoever opens entry for writing.
     */
    private fun savesTo(stream: OutputStream) = shadowOf(app.contentResolver).registerOutputStream(entry, stream)

    @Test
    fun previewSavesThePhotoAndOpensTheDeviceList() {
        shoot()
        // The stream is registered before the click so the save writes into saved.
        val saved = ByteArrayOutputStream().also { savesTo(it) }
        rule.onNodeWithText(str(R.string.save)).performClick()
        assertEquals(str(R.string.save_image_success), ShadowToast.getTextOfLatestToast())
        // Exactly one insert, with MIME type image/jpeg, and some bytes written to it.
        val inserts = shadowOf(app.contentResolver).insertStatements.map { it.contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE) }
        assertEquals(listOf("image/jpeg"), inserts)
        assertTrue(saved.size() > 0)
        rule.onNodeWithText(str(R.string.goto_connect)).performClick()
        rule.waitFor { shown(str(R.string.select_frame)) }
    }

    @Test
    fun unwritableSaveShowsTheFailureAndDropsTheEntry() {
        shoot()
        // Every byte write throws, so the save fails after its insert has already made the entry.
        savesTo(object : OutputStream() { override fun write(b: Int) = throw IOException("disk full") })
        rule.onNodeWithText(str(R.string.save)).performClick()
        assertEquals(str(R.string.save_image_failed), ShadowToast.getTextOfLatestToast())
        // The failed entry is deleted, and it is the only delete.
        assertEquals(listOf(entry), shadowOf(app.contentResolver).deletedUris)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes real PNGs
    fun onePickedImageIsDecodedAndOpensTheDeviceList() {
        start()
        // A file that is no image leaves the user on the camera screen.
        val notImage = Uri.parse("content://test.images/not-an-image")
        // Text bytes that do not decode as an image.
        shadowOf(app.contentResolver).registerInputStreamSupplier(notImage) { "text".byteInputStream() }
        pick(notImage)
        // A failed decode leaves bitmapFlow null and the device list closed.
        assertNull(scenario.model().bitmapFlow.value)
        assertFalse(shown(str(R.string.select_frame)))

        pick(galleryImage("one", 30, 20))
        rule.waitFor { shown(str(R.string.select_frame)) }
        val photo = scenario.model().bitmapFlow.value!!
        // The picked image keeps its 30x20 size when decoded.
        assertEquals(30 to 20, photo.width to photo.height)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun severalImagesAskFirstAndOfSixTheFirstFiveAreSent() {
        start()
        pick(galleryImage("a", 10, 10), galleryImage("b", 10, 10))
        // Two images bring up the confirm message with the count; cancelling drops them and no
        // list opens.
        rule.onNodeWithText("已选择2张图片。").assertExists()
        rule.onNodeWithText("取消").performClick()
        assertFalse(shown(str(R.string.select_frame)))

        // A device is added so the list has a row to send to.
        scenario.model().addPhotoDevice(PhotoDevice(id = "F6", name = "Frame"))
        // Six images with widths 11 to 16, so the sent widths show which ones were kept.
        pick(*Array(6) { galleryImage("$it", 11 + it, 10) })
        // Over the limit a message shows; continuing keeps the first five.
        rule.onNodeWithText("最多只能选择5张图片。").assertExists()
        rule.onNodeWithText("继续").performClick()
        rule.waitFor { shown("Frame") }
        rule.onNodeWithText("Frame").performClick()
        rule.waitFor { ShadowToast.getTextOfLatestToast() == str(R.string.upload_success) }
        val widths = servers.server.uploads.single().images.map { BitmapFactory.decodeByteArray(it, 0, it.size).width }
        assertEquals(listOf(11, 12, 13, 14, 15), widths)
    }

    @Test
    fun scalingCapsTheLongestSideKeepingTheRatio() {
        fun bitmap(w: Int, h: Int) = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        for ((w, h) in listOf(4096 to 1024, 1000 to 3000)) {
            // 4096x1024 scales by 0.5 to 2048x512; 1000x3000 scales by about 0.683 to about
            // 683x2048, the ratio held within 0.01.
            val scaled = PhotoUtils.scaleBitmapToFit(bitmap(w, h), 2048)!!
            assertEquals(2048, maxOf(scaled.width, scaled.height))
            assertEquals(w.toFloat() / h, scaled.width.toFloat() / scaled.height, 0.01f)
        }
        // A bitmap already within the cap comes back as the same object.
        bitmap(300, 200).let { assertSame(it, PhotoUtils.scaleBitmapToFit(it, 2048)) }
    }
}
