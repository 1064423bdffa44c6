package jp.co.melnetec.vrstatemetacamera

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import jp.co.melnetec.vrstatemetacamera.stubs.CameraStandIn
import jp.co.melnetec.vrstatemetacamera.stubs.StubServer
import jp.co.melnetec.vrstatemetacamera.viewmodel.SharedViewModel
import jp.co.melnetec.vrstatemetacamera.viewmodel.SharedViewModelFactory
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import java.io.File

val app: Application get() = ApplicationProvider.getApplicationContext()

fun str(id: Int, vararg args: Any): String = app.getString(id, *args)

/** Runs the main looper until cond holds; work on other threads (DataStore, HTTP) gets real time. */
fun waitUntil(timeoutMs: Long = 10_000, cond: () -> Boolean) {
    // The deadline is wall-clock time, not the test clock.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Runs the tasks already posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        assertTrue("condition not met in $timeoutMs ms", System.currentTimeMillis() < end)
        // Gives threads other than the main one real time to make progress.
        Thread.sleep(20)
    }
}

/** The compose rule's wait, running the main looper too (CameraX and the model resume there). */
fun ComposeTestRule.waitFor(timeoutMs: Long = 10_000, cond: () -> Boolean) =
    waitUntil(timeoutMs) { shadowOf(Looper.getMainLooper()).idle(); cond() }

/** The model the app's screens share, as the activity holds it. */
fun ActivityScenario<MainActivity>.model(): SharedViewModel {
    lateinit var model: SharedViewModel
    // The same owner returns the instance the activity already holds, never a new one.
    onActivity { model = ViewModelProvider(it, SharedViewModelFactory(app))[SharedViewModel::class.java] }
    return model
}

/** The update and upload stand-in (stubs/), serving a copy of stubs/camera-android.json that a test may rewrite. */
class ServersRule : ExternalResource() {
    /**
     * Each rule gets its own temporary file, so a test's rewrite never touches stubs/.
     */
    val channelFile: File = File.createTempFile("camera-android", ".json")
    lateinit var server: StubServer

    override fun before() {
        // overwrite is needed, since createTempFile has already made the file.
        File("stubs/camera-android.json").copyTo(channelFile, overwrite = true)
        server = StubServer(channelFile).start()
        server.pointAppHere()
    }

    override fun after() {
        server.close()
        channelFile.delete()
    }
}

/**
 * Launches the app as Android would, with the camera stand-in (stubs/) as its camera. With the
 * camera granted the permission request answers at once; else, given the compose rule that runs
 * the app's frames, the request is answered as a denial, as a user would.
 */
fun launchApp(grantCamera: Boolean, rule: ComposeTestRule? = null): ActivityScenario<MainActivity> {
    CameraStandIn.install(app)
    if (grantCamera) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    else shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
    val scenario = ActivityScenario.launch(MainActivity::class.java)
    if (!grantCamera && rule != null) {
        lateinit var activity: MainActivity
        scenario.onActivity { activity = it }
        // Waits until the app has actually asked for the permission.
        rule.waitFor { shadowOf(activity).lastRequestedPermission != null }
        val request = shadowOf(activity).lastRequestedPermission
        // The request is answered directly, as the system would after a user's denial.
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
        )
    }
    return scenario
}
