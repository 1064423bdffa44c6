/*
 * Drives the camera screen through its content descriptions. The flash and timer controls step the
 * model's FlashMode and PhotoTime, each showing a label for two seconds and a yellow tint while
 * on. A timed shutter counts down on the main looper, and a second press cancels the count. The
 * test checks that a shutter press with no delay yields a photo with the viewfinder's aspect
 * ratio. Without camera permission, each control asks for the permission and leaves state
 * unchanged. It also checks that the crop helper keeps the centre.
 */
package jp.co.melnetec.vrstatemetacamera.ui.screen

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.provider.Settings
import androidx.camera.view.PreviewView
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.core.view.allViews
import androidx.test.core.app.ActivityScenario
import jp.co.melnetec.vrstatemetacamera.*
import jp.co.melnetec.vrstatemetacamera.R
import jp.co.melnetec.vrstatemetacamera.data.model.FlashMode
import jp.co.melnetec.vrstatemetacamera.data.model.PhotoTime
import jp.co.melnetec.vrstatemetacamera.stubs.CameraStandIn
import jp.co.melnetec.vrstatemetacamera.util.PhotoUtils
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraScreenTest {
    @get:Rule(order = 0)
    val servers = ServersRule()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * The 3000 ms advance takes the held compose clock past the splash; waitFor then lets the main
     * looper run the resulting work.
     */
    private fun start(grantCamera: Boolean) {
        scenario = launchApp(grantCamera, rule)
        rule.mainClock.advanceTimeBy(3000)
        rule.waitFor { true }
    }

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun press(description: String) = rule.onNodeWithContentDescription(description).performClick()

    // Yellow pixels drawn in a control: flash and timer icons are tinted yellow when on.
    private fun yellowIn(description: String): Int {
        // The bounds are in root coordinates and are used directly as pixel positions in the drawn
        // decor view.
        val b = rule.onNodeWithContentDescription(description).fetchSemanticsNode().boundsInRoot
        lateinit var shot: Bitmap
        scenario.onActivity { a ->
            val view = a.window.decorView
            shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        }
        return (b.left.toInt() until b.right.toInt()).sumOf { x ->
            (b.top.toInt() until b.bottom.toInt()).count { y -> shot.getPixel(x, y).let { Color.red(it) > 200 && Color.green(it) > 200 && Color.blue(it) < 80 } }
        }
    }

    @Test
    fun flashAndTimerShowLabelsAndTintsAndATimedShutterCountsDownUntilPressedAgain() {
        start(grantCamera = true)
        val model = scenario.model()
        // Flash starts OFF, so the control draws no yellow; the first press steps to AUTO.
        assertEquals(0, yellowIn("照片"))
        press("照片")
        assertTrue(shown(str(R.string.flash_auto)))
        assertEquals(FlashMode.AUTO, model.flashMode.value)
        assertTrue(yellowIn("照片") > 0)
        // A second press within the two seconds shows its own label for two full seconds.
        rule.mainClock.advanceTimeBy(1500)
        press("照片")
        rule.mainClock.advanceTimeBy(1000)
        assertTrue(shown(str(R.string.flash_on)))
        assertFalse(shown(str(R.string.flash_auto)))
        rule.mainClock.advanceTimeBy(1100)
        assertFalse(shown(str(R.string.flash_on)))

        assertEquals(0, yellowIn("timer"))
        press("timer")
        // The first timer press selects a two-second delay, shown both as the toast label and as
        // "2s" on the control.
        assertTrue(shown(str(R.string.photo_timer_on, 2)) && shown("2s"))
        assertTrue(yellowIn("timer") > 0)

        // The countdown runs in viewModelScope on the main looper, not on the compose clock, so it
        // is advanced through the looper.
        val looper = shadowOf(Looper.getMainLooper())
        press("拍摄按钮")
        // The count shows its starting value of 2 as soon as the shutter is pressed.
        assertTrue(shown("2"))
        looper.idleFor(Duration.ofSeconds(1))
        rule.waitFor { shown("1") }
        // A press during the count cancels it and clears the number at once.
        press("拍摄按钮")
        assertFalse(shown("1"))
        // Idling past the original two seconds shows that the count stays cleared rather than
        // resuming.
        looper.idleFor(Duration.ofSeconds(3))
        rule.waitFor { true }
        assertNull(model.getCountdown())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY) // the stand-in's preview Surface is valid only here
    @Config(shadows = [CameraStandIn.FrameSession::class, CameraStandIn.FrameImage::class, CameraStandIn.FrameSurfaceView::class])
    fun shutterWithoutDelayPreviewsThePhotoCroppedToTheViewfinder() {
        start(grantCamera = true)
        // The shutter is pressed only once CameraX has bound its use cases, so the press reaches a
        // live capture.
        rule.waitFor { CameraStandIn.boundUseCases().isNotEmpty() }
        var viewfinder = 0f
        scenario.onActivity { a ->
            val preview = a.window.decorView.allViews.filterIsInstance<PreviewView>().single()
            viewfinder = preview.width.toFloat() / preview.height
        }
        press("拍摄按钮")
        // The save label appears once a captured photo is held; the longer timeout allows for the
        // capture and crop.
        rule.waitFor(20_000) { shown(str(R.string.save)) }
        val photo = scenario.model().bitmapFlow.value!!
        // The photo is cropped to the PreviewView's width-to-height ratio, within 0.01.
        assertEquals(viewfinder, photo.width.toFloat() / photo.height, 0.01f)
    }

    @Test
    fun withoutPermissionEachControlAsksForItAndTheBodyLinksToSettings() {
        start(grantCamera = false)
        val model = scenario.model()
        for (control in listOf("照片", "timer", "拍摄按钮", "Timer")) {
            press(control)
            rule.onNodeWithText("要求对于相机权限").assertExists()
            rule.onNodeWithText("取消").performClick()
            rule.onNodeWithText("要求对于相机权限").assertDoesNotExist()
        }
        // None of the four presses changed flash, timer or countdown, since each only opened the
        // request dialog.
        assertEquals(listOf(FlashMode.OFF, PhotoTime.OFF, null), listOf(model.flashMode.value, model.photoTime.value, model.getCountdown()))

        press("照片")
        rule.onNodeWithText("设置").performClick()
        rule.onNodeWithText(str(R.string.camera_permission_required)).assertExists()
        rule.onNodeWithText(str(R.string.go_to_settings)).performClick()
        // Two intents were started: the first by the dialog's settings button and the second by
        // the body's link. Each is read off the queue in order.
        repeat(2) { // the dialog's button, then the body's link
            val opened = shadowOf(app).nextStartedActivity
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.action)
            assertEquals("package:${app.packageName}", opened.dataString)
        }
    }

    @Test
    fun cropKeepsTheRatioAroundTheCentre() {
        // A green 100x100 middle in red: a 1:1 crop of either shape is all green.
        fun photo(w: Int, h: Int) = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.RED)
            Canvas(this).apply { clipRect(w / 2 - 50, h / 2 - 50, w / 2 + 50, h / 2 + 50); drawColor(Color.GREEN) }
        }
        // A 400x100 and a 100x400 image each crop at ratio 1 to the 100x100 middle; all four green
        // corners show that the crop is centred.
        for (bitmap in listOf(photo(400, 100), photo(100, 400))) {
            val cropped = PhotoUtils.cropBitmapByFillCenter(bitmap, 1f)
            assertEquals(100 to 100, cropped.width to cropped.height)
            for ((x, y) in listOf(0 to 0, 99 to 0, 0 to 99, 99 to 99)) assertEquals(Color.GREEN, cropped.getPixel(x, y))
        }
        // A NaN ratio returns the very same bitmap instance.
        photo(400, 100).let { assertSame(it, PhotoUtils.cropBitmapByFillCenter(it, Float.NaN)) }
    }
}
