/*
 * Checks SharedViewModel directly, without UI. It covers devices kept across models built by
 * SharedViewModelFactory, unique-name numbering, and the cycling of flash and timer modes. It also
 * covers the countdown, timed on Robolectric's paused main looper. No rule or DataStore clearing
 * runs here, so the persistence test filters to its own ids.
 */
package jp.co.melnetec.vrstatemetacamera.viewmodel

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import jp.co.melnetec.vrstatemetacamera.data.model.FlashMode
import jp.co.melnetec.vrstatemetacamera.data.model.PhotoDevice
import jp.co.melnetec.vrstatemetacamera.data.model.PhotoTime
import jp.co.melnetec.vrstatemetacamera.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SharedViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Each call builds a separate model over the same application, so a later one sees what
     * earlier ones saved.
     */
    private fun newModel() = SharedViewModelFactory(app).create(SharedViewModel::class.java)

    @Test
    fun devicesAddedEditedAndRemovedAreKeptAcrossModels() {
        val model = newModel()
        val a = PhotoDevice(id = "A1", name = "Living")
        val b = PhotoDevice(id = "B2", name = "Kitchen")
        model.addPhotoDevice(a)
        model.addPhotoDevice(b)
        // Adding an existing id replaces that device instead of adding a second, so A1 ends as
        // Hall in landscape.
        model.addPhotoDevice(a.copy(name = "Hall", isPortrait = false))
        model.removePhotoDevice(b)

        val reloaded = newModel()
        // The new model loads asynchronously, so waitUntil polls.
        waitUntil { reloaded.getPhotoDeviceById("A1")?.name == "Hall" && !reloaded.hasPhotoDevice("B2") }
        // Filtering to the two ids keeps devices left by other tests out of the check.
        assertEquals(listOf(a.copy(name = "Hall", isPortrait = false)), reloaded.photoDevices.value.filter { it.id in setOf("A1", "B2") })
    }

    @Test
    fun uniqueNameTakesTheLowestFreeNumber() {
        val model = newModel()
        // With no clash the base name comes back unchanged.
        assertEquals("Unique", model.generateUniqueDeviceName("Unique"))
        model.addPhotoDevice(PhotoDevice(id = "U1", name = "Unique"))
        model.addPhotoDevice(PhotoDevice(id = "U3", name = "Unique 3"))
        // Unique and Unique 3 are taken, so 2 is the lowest free number, not 4.
        assertEquals("Unique 2", model.generateUniqueDeviceName("Unique"))
    }

    @Test
    fun flashAndTimerStepInOrderAndWrap() {
        val model = newModel()
        // Each call returns the mode it moved to; the fourth reaching OFF shows the cycle
        // wrapping.
        assertEquals(listOf(FlashMode.AUTO, FlashMode.ON, FlashMode.CONSTANT_ON, FlashMode.OFF), List(4) { model.toggleFlashMode() })
        assertEquals(listOf(PhotoTime.DELAY_2S, PhotoTime.DELAY_5S, PhotoTime.DELAY_10S, PhotoTime.OFF), List(4) { model.togglePhotoTime() })
    }

    @Test
    fun countdownCallsBackAtTheEndUnlessCancelled() {
        val model = newModel()
        // The looper is paused, so the countdown's delayed steps only run when the test idles it.
        val looper = shadowOf(Looper.getMainLooper())
        var finished = 0
        model.startCountdown(2) { finished++ }
        // idle runs only what is due now, showing the starting value 2.
        looper.idle()
        assertEquals(2, model.getCountdown())
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(1, model.getCountdown())
        looper.idleFor(Duration.ofSeconds(1))
        // After two seconds the count is cleared and the callback has run once.
        assertNull(model.getCountdown())
        assertEquals(1, finished)

        model.startCountdown(5) { finished++ }
        looper.idleFor(Duration.ofSeconds(2))
        // Cancelled two seconds into five, so even ten more seconds bring no callback and finished
        // stays 1.
        model.cancelCountdown()
        looper.idleFor(Duration.ofSeconds(10))
        assertNull(model.getCountdown())
        assertEquals(1, finished)
        assertFalse(model.isUploading.value)
    }
}
