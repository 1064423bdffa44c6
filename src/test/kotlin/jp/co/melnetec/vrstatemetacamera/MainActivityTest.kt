/*
 * Checks app start with native graphics, so that pixels of the drawn window can be read. While the
 * compose clock is held, a pixel at the left edge shows the splash colour. Once the clock passes
 * 3000 ms, the splash has given way to the camera controls when the camera is granted, or to the
 * permission text when it is denied. ServersRule has order 0, so it is the outer rule: the stub
 * server is up before the app launches and is closed last.
 */
package jp.co.melnetec.vrstatemetacamera

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * Order 0 wraps the compose rule, so the channel file and server exist before any model's
     * startup update check runs.
     */
    @get:Rule(order = 0)
    val servers = ServersRule()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    private lateinit var scenario: ActivityScenario<MainActivity>

    // A pixel at the left edge, where the splash shows its background.
    private fun edgePixel(): Int {
        var pixel = 0
        // onActivity runs the block on the main thread before returning, so pixel is set by the
        // time it is read.
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            pixel = bitmap.getPixel(2, view.height / 3)
        }
        return pixel
    }

    private val splash = Color.rgb(20, 90, 40)

    @Test
    fun startShowsTheSplashThenTheCameraControls() {
        // With autoAdvance off, the compose clock moves only when advanced, so the frame at 500 ms
        // still shows the splash.
        rule.mainClock.autoAdvance = false
        scenario = launchApp(grantCamera = true)
        rule.mainClock.advanceTimeBy(500)
        assertEquals(splash, edgePixel())
        rule.mainClock.autoAdvance = true
        rule.mainClock.advanceTimeBy(3000)
        // waitFor with a condition that is already true just idles the main looper once, letting
        // the work queued by the clock advance run.
        rule.waitFor { true }
        rule.onNodeWithContentDescription("拍摄按钮").assertIsDisplayed()
        rule.onNodeWithContentDescription("图片选择按钮").assertIsDisplayed()
        assertNotEquals(splash, edgePixel())
    }

    @Test
    fun aDeniedCameraEndsTheSplashOnThePermissionText() {
        // Passing the rule makes launchApp answer the permission request with a denial.
        scenario = launchApp(grantCamera = false, rule = rule)
        rule.mainClock.advanceTimeBy(3000)
        rule.waitFor { true }
        rule.onNodeWithText(str(R.string.camera_permission_required)).assertIsDisplayed()
        assertNotEquals(splash, edgePixel())
    }
}
