package jp.co.melnetec.vrstatemetacamera.ui.screen

import android.graphics.BitmapFactory
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.datastore.preferences.core.edit
import jp.co.melnetec.vrstatemetacamera.R
import jp.co.melnetec.vrstatemetacamera.ServersRule
import jp.co.melnetec.vrstatemetacamera.app
import jp.co.melnetec.vrstatemetacamera.data.model.PhotoDevice
import jp.co.melnetec.vrstatemetacamera.data.repository.deviceDataStore
import jp.co.melnetec.vrstatemetacamera.launchApp
import jp.co.melnetec.vrstatemetacamera.model
import jp.co.melnetec.vrstatemetacamera.str
import jp.co.melnetec.vrstatemetacamera.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageCropTest {
    @get:Rule(order = 0)
    val servers = ServersRule()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    @Before
    fun noSavedDevices() = runBlocking<Unit> { app.deviceDataStore.edit { it.clear() } }

    // Picks one 400x300 photo in the gallery and clicks the device's row, which opens the crop screen.
    private fun openCropFor(device: PhotoDevice) {
        val scenario = launchApp(grantCamera = true)
        rule.mainClock.advanceTimeBy(3000)
        scenario.model().addPhotoDevice(device)
        rule.pickFromGallery(scenario, galleryImage("photo", 400, 300))
        rule.waitFor { rule.onAllNodesWithText(device.name).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(device.name).performClick()
        rule.waitFor { rule.onAllNodesWithText(str(R.string.crop_send)).fetchSemanticsNodes().isNotEmpty() }
    }

    // Where the photo is shown, in root pixels: fitted and centred in the area between the 56dp
    // header (no status bar inset here) and the 56dp ratio toolbar, less 20dp padding and 12dp gap.
    private fun shownPhoto(): Rect {
        val d = rule.density.density
        // Half of the 56dp toolbar above the label's centre, assuming the label is vertically
        // centred in it.
        val toolbarTop = rule.onNodeWithText(str(R.string.crop_fix_ratio)).fetchSemanticsNode().boundsInRoot.center.y - 28 * d
        // Each 32dp inset is the 20dp padding plus the 12dp gap; the top also clears the 56dp
        // header.
        val area = Rect(32 * d, (56 + 32) * d, rule.onRoot().fetchSemanticsNode().size.width - 32 * d, toolbarTop - 32 * d)
        // Fits the 400x300 photo into the area. For a 1000x600 px area the scale is min(2.5, 2) =
        // 2, giving 800x600.
        val scale = minOf(area.width / 400, area.height / 300)
        // The photo is centred in the area.
        return Rect(Offset(area.center.x - 200 * scale, area.center.y - 150 * scale), Size(400 * scale, 300 * scale))
    }

    // In small steps, as a finger moves: CropView picks the corner where the drag passes the touch slop.
    private fun drag(from: Offset, by: Offset) = rule.onRoot().performTouchInput { down(from); repeat(10) { moveBy(by / 10f) }; up() }

    // Sends the frame and returns the size of the image the upload stand-in got.
    private fun sendAndDecode(deviceId: String): Pair<Int, Int> {
        rule.onNodeWithText(str(R.string.crop_send)).performClick()
        rule.waitFor { ShadowToast.getTextOfLatestToast() == str(R.string.upload_success) }
        val upload = servers.server.uploads.single()
        assertEquals(deviceId, upload.fields["devid"])
        return BitmapFactory.decodeByteArray(upload.images[0], 0, upload.images[0].size).let { it.width to it.height }
    }

    @Test
    fun portraitFrameResizedByItsCornerKeepsItsRatioAndIsSent() {
        openCropFor(PhotoDevice(id = "P1", name = "Tall"))
        val photo = shownPhoto()
        // The portrait frame fills the photo's height, centred: its bottom-right corner.
        val corner = Offset(photo.center.x + photo.height / 1.6f / 2, photo.bottom)
        // Dragging 40dp inward shrinks the frame.
        drag(corner, Offset(-40f * rule.density.density, 0f))
        val (w, h) = sendAndDecode("P1")
        // The ratio holds: 1 / 1.6 = 0.625, within 0.02.
        assertEquals(1 / 1.6f, w.toFloat() / h, 0.02f)
        // An unchanged frame would be the full 300 px height of the source, so a height in
        // 150..250 shows it was resized.
        assertTrue("not resized: $w x $h", h in 150..250)
        // After a successful send the crop screen closes.
        rule.waitFor { rule.onAllNodesWithText(str(R.string.crop_send)).fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithContentDescription("拍摄按钮").assertIsDisplayed()
    }

    @Test
    fun landscapeFrameWithTheRatioFreedChangesOneSideOnly() {
        openCropFor(PhotoDevice(id = "L1", name = "Wide", isPortrait = false))
        // The toggle frees the ratio.
        rule.onNode(isToggleable()).performClick()
        val photo = shownPhoto()
        // The landscape frame fills the photo's width, centred: its bottom-right corner.
        val corner = Offset(photo.right, photo.center.y + photo.width / 1.6f / 2)
        // An upward drag may change only the height.
        drag(corner, Offset(0f, -40f * rule.density.density))
        val (w, h) = sendAndDecode("L1")
        // The width stays at the full 400 px of the source.
        assertEquals(400, w)
        assertTrue("height not freed: $w x $h", h in 150..230)
    }
}
