/*
 * Shows the bitmap held by the shared view model as a preview, lets the user save it to the
 * gallery from a header action, and offers a button that goes to the device selection route. The
 * bitmap comes from the view model's flow; a downscaled copy is kept in local state only for
 * display, while saving always uses the current flow value. The content is offset by the status
 * bar height plus the header height so it starts below the scaffold's header.
 */
package jp.co.melnetec.vrstatemetacamera.ui.screen

import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import jp.co.melnetec.vrstatemetacamera.R
import jp.co.melnetec.vrstatemetacamera.navigation.LocalNavController
import jp.co.melnetec.vrstatemetacamera.navigation.NavRoutes
import jp.co.melnetec.vrstatemetacamera.ui.component.AppScaffold
import jp.co.melnetec.vrstatemetacamera.ui.theme.AppConstants
import jp.co.melnetec.vrstatemetacamera.util.PhotoUtils
import jp.co.melnetec.vrstatemetacamera.viewmodel.rememberSharedViewModel

@Composable
fun ImagePreviewScreen() {
    val context = LocalContext.current
    val navController = LocalNavController.current
    val sharedViewModel = rememberSharedViewModel()
    // collectAsState recomposes this screen whenever the flow emits, so the save action below
    // always sees the latest bitmap.
    val bitmap by sharedViewModel.bitmapFlow.collectAsState()

    // Holds the display copy and stays null until the effect below fills it, so the first frame
    // passes an empty state to the preview.
    val scaledBitmap = remember { mutableStateOf<Bitmap?>(null) }

    val statusBarPadding = WindowInsets.statusBars.asPaddingValues()
    val navigationBarPadding = WindowInsets.navigationBars.asPaddingValues()

    // Both messages are resolved here because stringResource is composable and cannot be called
    // inside the click lambda.
    val successMessage = stringResource(R.string.save_image_success)
    val failMessage = stringResource(R.string.save_image_failed)

    // Keyed on Unit, this runs once when the screen enters composition; later emissions of the
    // bitmap flow do not rerun it, so the preview keeps the first scaled result.
    LaunchedEffect(Unit) {
        // If the bitmap is still null at that moment, nothing is assigned and scaledBitmap remains
        // null; scaling happens in the effect's coroutine, not on every recomposition.
        bitmap?.let { scaledBitmap.value = PhotoUtils.scaleBitmapToFit(it, 2048) }
    }

    AppScaffold(
        actions = {
            Text(
                text = stringResource(R.string.save),
                modifier = Modifier
                .padding(end = 10.dp)
                .clickable {
                    // Saves the full bitmap, not the scaled copy; success is null when there is no
                    // bitmap.
                    val success = bitmap?.let {
                        PhotoUtils.saveBitmapToGallery(
                            context,
                            it
                        )
                    }
                    // Comparing with true sends both null and false to the failure message, so a
                    // missing bitmap reports as a failed save.
                    Toast.makeText(context, if (success == true) successMessage else failMessage, Toast.LENGTH_SHORT).show()
                },
                color = Color.Blue
            )
        }) { padding ->

        // 画面のレイアウト
        Column(
            modifier = Modifier
                .background(Color.White)
                .fillMaxSize()
                .padding(
                    top = statusBarPadding.calculateTopPadding() + AppConstants.headerHeight,
                    bottom = navigationBarPadding.calculateBottomPadding()
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            BoxWithConstraints {
                // The state holder itself is passed, so the child reads the value and recomposes
                // when the effect sets it.
                ScaledBitmapContent(scaledBitmap)
            }

            // weight(1f) gives this row all height left in the column after the preview, with the
            // button pinned to its top.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(top = 10.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // The route must match a destination registered with the nav controller.
                Button(
                    onClick = {
                        navController.navigate(NavRoutes.DEVICESELECT)
                    },
                    modifier = Modifier
                        .padding(horizontal = 10.dp)
                        .height(60.dp)
                        .fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.Blue,
                        contentColor = Color.White
                    )
                ) {
                    Text(
                        text = stringResource(R.string.goto_connect),
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }

    }
}
