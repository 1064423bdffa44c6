/*
 * Builds every screen's frame on Material3 Scaffold, with a plain Row in place of a top app bar.
 * The caller's snackbarHost and content pass through unchanged. Content receives Scaffold's inner
 * padding, which covers the bar's measured height; a screen may ignore that padding and pad itself
 * instead.
 */
package jp.co.melnetec.vrstatemetacamera.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import jp.co.melnetec.vrstatemetacamera.ui.theme.AppConstants

/**
 * The screens' frame: a header bar of headerHeight below the status bar, in containerColor with
 * the title and the actions in contentColor, drawn over the content. The body itself stays
 * see-through, so a screen may draw a camera preview behind it.
 */
@Composable
fun AppScaffold(
    title: String = "",
    containerColor: Color = Color.White,
    contentColor: Color = Color.Black,
    snackbarHost: @Composable () -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable (PaddingValues) -> Unit,
) {
    // In the bar's modifiers, background comes before statusBarsPadding, so the colour also fills
    // behind the status bar. Height comes after it, so the bar is the status bar height plus
    // headerHeight.
    Scaffold(
        topBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(containerColor)
                    .statusBarsPadding()
                    .height(AppConstants.headerHeight)
                    .padding(start = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Text and icons inside take contentColor as their default without naming a colour
                // of their own.
                CompositionLocalProvider(LocalContentColor provides contentColor) {
                    // weight(1f) gives the title whatever width the actions leave, since Row
                    // measures unweighted children first, so a long title is squeezed and the
                    // actions are not.
                    Text(title, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                    actions()
                }
            }
        },
        snackbarHost = snackbarHost,
        containerColor = Color.Transparent,
        content = content,
    )
}
