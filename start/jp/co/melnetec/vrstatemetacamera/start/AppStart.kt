package jp.co.melnetec.vrstatemetacamera.start

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import jp.co.melnetec.vrstatemetacamera.ServersRule
import jp.co.melnetec.vrstatemetacamera.launchApp
import jp.co.melnetec.vrstatemetacamera.stubs.CameraStandIn
import jp.co.melnetec.vrstatemetacamera.waitFor
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start on this machine: MainActivity in Robolectric, its host here, launched as Android
 * would with the stand-ins of stubs/ (camera, update and upload servers), once with the camera
 * permission granted and once denied. After the splash it writes what a user would see to
 * target/start/<case>.png and prints the screen's texts. Not one of the tests:
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [CameraStandIn.FrameSession::class, CameraStandIn.FrameImage::class, CameraStandIn.FrameSurfaceView::class])
class AppStart {
    /**
     * Outer rule: the servers are running before the app is launched and outlive the compose rule.
     */
    @get:Rule(order = 0)
    val servers = ServersRule()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    @Test
    fun cameraGranted() = start("granted", grantCamera = true)

    @Test
    fun cameraDenied() = start("denied", grantCamera = false)

    private fun start(case: String, grantCamera: Boolean) {
        val scenario = launchApp(grantCamera, rule)
        // Moves the Compose clock 3 s so the screen captured is the one after the splash.
        rule.mainClock.advanceTimeBy(3000)
        rule.waitFor { true }
        // The path is relative to the working directory; mkdirs creates target/start on the first
        // run.
        val out = File("target/start/$case.png").apply { parentFile.mkdirs() }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // With the qualifiers w360dp-h640dp-xhdpi (2 px per dp), this is about 720 × 1280 px.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            // Real pixels are drawn only because the class runs in GraphicsMode NATIVE.
            view.draw(Canvas(bitmap))
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("== camera $case: ${out.path}")
        // The matcher accepts every node, and the unmerged tree lists each text separately instead
        // of merged into parents.
        rule.onAllNodes(SemanticsMatcher("shown") { true }, useUnmergedTree = true).fetchSemanticsNodes().forEach { node ->
            val words = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }
            if (words.isNotEmpty()) println("   " + words.joinToString(" "))
        }
    }
}
