/*
 * Binds three text fields to the shared model's user id, key and context flows and writes through
 * saveCustomer on every keystroke, so there is no separate save step. Each field's value is the
 * collected state, so typed text shows only once the model's flow carries it back. Below the
 * fields, a list of rows leads to the frames, About and privacy policy routes.
 */
package jp.co.melnetec.vrstatemetacamera.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import jp.co.melnetec.vrstatemetacamera.R
import jp.co.melnetec.vrstatemetacamera.navigation.LocalNavController
import jp.co.melnetec.vrstatemetacamera.navigation.NavRoutes
import jp.co.melnetec.vrstatemetacamera.ui.component.AppScaffold
import jp.co.melnetec.vrstatemetacamera.ui.component.InputTextField
import jp.co.melnetec.vrstatemetacamera.viewmodel.rememberSharedViewModel

/**
 * The user's upload identity, kept as it is typed, and the way to the frames, About and the
 * privacy policy.
 */
@Composable
fun CustomerScreen() {
    val navController = LocalNavController.current
    val viewModel = rememberSharedViewModel()
    val userId by viewModel.userId.collectAsState()
    val userKey by viewModel.userKey.collectAsState()
    val userContext by viewModel.userContext.collectAsState()

    AppScaffold(title = stringResource(R.string.customer)) { padding ->
        Column(
            modifier = Modifier
                .background(Color.White)
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
        ) {
            Text(stringResource(R.string.user_id), style = MaterialTheme.typography.labelMedium)
            // Each field passes its new text together with the other two values as last collected,
            // so saveCustomer always receives the full set of three.
            InputTextField(userId, { viewModel.saveCustomer(it, userKey, userContext) }, Modifier.fillMaxWidth())
            Text(stringResource(R.string.user_key), style = MaterialTheme.typography.labelMedium)
            InputTextField(userKey, { viewModel.saveCustomer(userId, it, userContext) }, Modifier.fillMaxWidth())
            Text(stringResource(R.string.user_context), style = MaterialTheme.typography.labelMedium)
            InputTextField(userContext, { viewModel.saveCustomer(userId, userKey, it) }, Modifier.fillMaxWidth())
            // Label and route pairs; each becomes a white clickable row that pushes its route onto
            // the back stack.
            listOf(
                R.string.my_frame to NavRoutes.DEVICEMANAGE,
                R.string.about to NavRoutes.ABOUT,
                R.string.privacy_policy to NavRoutes.PRIVACYPOLICY,
            ).forEach { (label, route) ->
                ListItem(
                    headlineContent = { Text(stringResource(label)) },
                    modifier = Modifier.clickable { navController.navigate(route) },
                    colors = ListItemDefaults.colors(containerColor = Color.White)
                )
                // The divider follows every row, the last one too.
                HorizontalDivider()
            }
        }
    }
}
