/*
 * Tests the QR scanner reached from the manage screen. openScanner opens it and waits for
 * CameraStandIn's current analyzer to be a QRCodeAnalyzer whose cropSizeScale is no longer 1x1.
 * scan feeds that analyzer one qrFrame and waits until the frame is closed. A new code returns to
 * the list with the create dialog holding the code; a known code shows a message once; a frame
 * without a code changes nothing. openScanner sets the shared model field, so each test calls it
 * before reading model.
 */
package jp.co.melnetec.vrstatemetacamera.ui.screen

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import jp.co.melnetec.vrstatemetacamera.R
import jp.co.melnetec.vrstatemetacamera.ServersRule
import jp.co.melnetec.vrstatemetacamera.app
import jp.co.melnetec.vrstatemetacamera.data.model.PhotoDevice
import jp.co.melnetec.vrstatemetacamera.data.repository.deviceDataStore
import jp.co.melnetec.vrstatemetacamera.model
import jp.co.melnetec.vrstatemetacamera.service.QRCodeAnalyzer
import jp.co.melnetec.vrstatemetacamera.str
import jp.co.melnetec.vrstatemetacamera.stubs.CameraStandIn
import jp.co.melnetec.vrstatemetacamera.stubs.qrFrame
import jp.co.melnetec.vrstatemetacamera.viewmodel.SharedViewModel
import jp.co.melnetec.vrstatemetacamera.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QrScanTest {
    @get:Rule(order = 0)
    val servers = ServersRule()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    /**
     * Set by openScanner; reading it earlier throws.
     */
    private lateinit var model: SharedViewModel

    @Before
    fun noSavedDevices() = runBlocking<Unit> { app.deviceDataStore.edit { it.clear() } }

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** From the manage screen's scan icon to the scanner, once its analyzer crops to the scan square. */
    private fun openScanner(vararg devices: PhotoDevice): QRCodeAnalyzer {
        // openManage seeds the devices, so a scanned id can already be known.
        model = rule.openManage(*devices).model()
        rule.onNodeWithContentDescription("QRCode").performClick()
        var analyzer: QRCodeAnalyzer? = null
        // Polls until the analyzer is in place and cropped to something other than the whole 1x1
        // frame, so a frame handed over is read within the scan square.
        rule.waitFor {
            analyzer = CameraStandIn.currentAnalyzer() as? QRCodeAnalyzer
            analyzer?.cropSizeScale?.let { it != Size(1f, 1f) } == true
        }
        rule.waitFor { shown(str(R.string.scan_qr_tip)) }
        return analyzer!!
    }

    /** Hands the analyzer one frame, as CameraX does, and waits until it has been dealt with. */
    private fun scan(analyzer: QRCodeAnalyzer, text: String?) {
        val frame = qrFrame(text)
        analyzer.analyze(frame)
        // A closed frame means the analyzer is done with it, so its result is in before the
        // checks.
        rule.waitFor { frame.isClosed }
    }

    @Test
    fun aNewCodeReturnsToTheListWithTheCreateDialogHoldingItsId() {
        val analyzer = openScanner()
        scan(analyzer, "FRAME-42")
        rule.waitFor { !shown(str(R.string.scan_qr_tip)) && shown(str(R.string.save)) }
        // The dialog's text field holds the scanned code.
        rule.onNode(hasSetTextAction() and hasText("FRAME-42")).assertExists()
        rule.onNodeWithText(str(R.string.save)).performClick()
        rule.waitFor { model.getPhotoDeviceById("FRAME-42") != null }
    }

    @Test
    fun aSensorMountedAt270DegreesStillGivesAPortraitPreviewAndScanSquare() {
        // The camera is installed with the sensor at 270 degrees before the scanner opens.
        CameraStandIn.install(app, sensorOrientation = 270)
        val crop = openScanner().cropSizeScale
        // The square's side is half the preview's width, so on a portrait preview it takes a larger
        // share of the width than of the height.
        assertTrue("crop $crop", crop.width > crop.height)
    }

    @Test
    fun aKnownCodeSaysSoOnceWithinFiveSecondsOfTheConfirmAndNoCodeChangesNothing() {
        val analyzer = openScanner(PhotoDevice(id = "K1", name = "Den"))
        // A frame without a code opens no dialog and leaves barcodeString empty.
        scan(analyzer, null)
        rule.waitFor { true }
        rule.onNodeWithText(str(R.string.known_device_title)).assertDoesNotExist()
        assertEquals("", model.barcodeString.value)

        // K1 is seeded, so it brings the known-device message instead of a create dialog.
        scan(analyzer, "K1")
        rule.waitFor { shown(str(R.string.known_device_message)) }
        rule.onNodeWithText(str(R.string.ok)).performClick()
        rule.waitFor { !shown(str(R.string.known_device_title)) }
        // Scanning K1 again right after OK opens no dialog, the scanner stays open and the list
        // still holds only K1.
        scan(analyzer, "K1")
        rule.waitFor { true }
        rule.onNodeWithText(str(R.string.known_device_title)).assertDoesNotExist()
        rule.onNodeWithText(str(R.string.scan_qr_tip)).assertExists()
        assertEquals(listOf("K1"), model.photoDevices.value.map { it.id })
    }
}
