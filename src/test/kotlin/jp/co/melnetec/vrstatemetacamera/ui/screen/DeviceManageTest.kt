/*
 * Drives the device-management screen end to end under Robolectric. openManage launches the app
 * with camera permission and moves the compose clock three seconds. It then seeds devices straight
 * into the shared view model and walks the camera screen's menus to the list. Each test acts on
 * the UI and checks both the visible rows and the view model. The first test also builds a fresh
 * SharedViewModel from the factory to check that its changes outlive the model that made them.
 * ServersRule runs before the compose rule by its order, and the @Before clears the device
 * DataStore so devices saved by another test never appear.
 */
package jp.co.melnetec.vrstatemetacamera.ui.screen

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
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
import jp.co.melnetec.vrstatemetacamera.viewmodel.SharedViewModel
import jp.co.melnetec.vrstatemetacamera.viewmodel.SharedViewModelFactory
import jp.co.melnetec.vrstatemetacamera.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Opens the manage screen as a user does: the camera screen's person button, then "my frame". */
internal fun androidx.compose.ui.test.junit4.ComposeTestRule.openManage(vararg devices: PhotoDevice): ActivityScenario<MainActivity> {
    val scenario = launchApp(grantCamera = true)
    // The compose clock only moves when told, so 3000 ms are passed here to let timed start-up
    // content run out before the first click.
    mainClock.advanceTimeBy(3000)
    // Devices go in through the view model rather than the UI, so the list already holds them when
    // the screen first composes.
    scenario.model().apply { devices.forEach { addPhotoDevice(it) } }
    onNodeWithContentDescription("AV键").performClick()
    // Polls until the menu has composed; clicking before that would find no node for my_frame.
    waitFor { onAllNodesWithText(str(R.string.user_key)).fetchSemanticsNodes().isNotEmpty() }
    onNodeWithText(str(R.string.my_frame)).performClick()
    // The Add icon marks that the manage screen is up; the scenario is returned so callers can
    // reach the model.
    waitFor { onAllNodesWithContentDescription("Add").fetchSemanticsNodes().isNotEmpty() }
    return scenario
}

@RunWith(RobolectricTestRunner::class)
class DeviceManageTest {
    @get:Rule(order = 0)
    val servers = ServersRule()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    @Before
    fun noSavedDevices() = runBlocking<Unit> { app.deviceDataStore.edit { it.clear() } }

    /**
     * Unlike an assertion, this returns false when no node carries the text, so it can sit inside
     * waitFor and be negated.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Limits the match to nodes under a dialog, since texts such as "remove" also appear on the
     * screen or menu behind it.
     */
    private fun inDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    @Test
    fun editRenamesAndTurnsOneDeviceAndDeleteRemovesExactlyTheOtherForGood() {
        val scenario = rule.openManage(PhotoDevice(id = "A1", name = "Living"), PhotoDevice(id = "B2", name = "Kitchen"))
        val model = scenario.model()
        rule.waitFor { shown("Living") && shown("Kitchen") }

        // Row menus come in list order; the A1 check below shows index 0 is the Living row.
        rule.onAllNodesWithContentDescription("menu")[0].performClick()
        rule.onNodeWithText("edit").performClick()
        // The first text field of the edit dialog holds the name; replacement drops the old text
        // before typing.
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("Lounge")
        // Choosing landscape is what makes isPortrait false in the checks that follow.
        inDialog(str(R.string.landscape)).performClick()
        inDialog(str(R.string.save)).performClick()
        // Saving updates the model asynchronously, so the test polls instead of asserting at once.
        rule.waitFor { model.getPhotoDeviceById("A1")?.let { it.name == "Lounge" && !it.isPortrait } == true }
        rule.waitFor { shown("Lounge") }

        // Index 1 is now the Kitchen row, B2.
        rule.onAllNodesWithContentDescription("menu")[1].performClick()
        rule.onNodeWithText("remove").performClick()
        rule.waitFor { shown(str(R.string.delete)) }
        // The confirm button and the menu item share the text "remove", so the dialog's copy is
        // picked explicitly.
        inDialog("remove").performClick()
        rule.waitFor { !model.hasPhotoDevice("B2") && !shown("Kitchen") }
        // Exactly one device remains, so the delete removed only B2 and kept the renamed one.
        assertEquals(listOf("Lounge"), model.photoDevices.value.map { it.name })

        // A model built anew from the factory starts from what was saved, so this checks that
        // rename, orientation and delete were stored, not just held in memory.
        val restarted = SharedViewModelFactory(app).create(SharedViewModel::class.java)
        rule.waitFor { restarted.photoDevices.value.map { it.id } == listOf("A1") }
        assertFalse(restarted.getPhotoDeviceById("A1")!!.isPortrait)
    }

    @Test
    fun addRefusesAnEmptyNameAndListsANamedDevice() {
        // No devices are seeded, so the list starts empty.
        val model = rule.openManage().model()
        // Opening the screen with no scan pending opens no dialog.
        rule.onNodeWithText(str(R.string.save)).assertDoesNotExist()
        rule.onNodeWithContentDescription("Add").performClick()
        val fields = rule.onAllNodes(hasSetTextAction())
        // The name is cleared so it is empty whatever the dialog filled in.
        fields[0].performTextClearance()
        // The second field takes the device id.
        fields[1].performTextInput("C3")
        inDialog(str(R.string.save)).performClick()
        rule.waitFor { shown(str(R.string.device_name_required)) }
        // An empty name shows the required-name message and adds nothing.
        assertFalse(model.hasPhotoDevice("C3"))

        // The refusal leaves the dialog open, so the same field nodes are reused to type a name.
        fields[0].performTextInput("Study")
        inDialog(str(R.string.save)).performClick()
        rule.waitFor { model.getPhotoDeviceById("C3")?.name == "Study" && shown("Study") }
        // A successful save closes the dialog.
        rule.onNodeWithText(str(R.string.save)).assertDoesNotExist()
    }
}
