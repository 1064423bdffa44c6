/*
 * Shows upload progress as a dimmed full-screen overlay with a gray rounded card in the center.
 * The card stacks a circular ring with the percentage drawn over it, then an uploading label
 * below. The caller passes the current fraction on each recomposition, and the ring and the number
 * both follow it.
 */
package jp.co.melnetec.vrstatemetacamera.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import jp.co.melnetec.vrstatemetacamera.R

/**
 * progress is a fraction where 1.0 means complete, and both the ring and the percentage text read
 * it.
 */
@Composable
fun UploadingView(progress: Float) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.3f)) // 半透明の黒色で画面全体を覆い、裏の画面は透かして表示
            .pointerInput(Unit) {
                // すべてのタッチイベントを消費（ブロック）して、下層へのタッチ操作を防ぐ
                // 何もラムダ内に処理を書かないことで、タッチを完全にブロックします。
            },
        contentAlignment = Alignment.Center,
    ) {
        // The card takes only the size of its contents, so it wraps the ring and the label.
        Column(
            modifier = Modifier.align(Alignment.Center).clip(RoundedCornerShape(8.dp)).background(Color.Gray),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Box stacks its children, so the percentage text is drawn centered on top of the
            // ring.
            Box(
                modifier = Modifier.align(Alignment.CenterHorizontally).padding(10.dp),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(
                    progress = { progress },
                    modifier = Modifier.size(60.dp),
                    color = Color.Blue,
                    strokeWidth = 8.dp,
                    trackColor = Color.White.copy(alpha = 0.3f)
                )
                // toInt truncates toward zero, so 0.456 shows "45%" and 0.999 shows "99%".
                Text(
                    text = "${(progress * 100).toInt()}%",
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            // This label has no top padding because the ring's box above it is already padded by
            // 10dp on every side.
            Text(
                text = stringResource(R.string.uploading),
                modifier = Modifier.align(Alignment.CenterHorizontally).padding(start = 10.dp, top = 0.dp, end = 10.dp, bottom = 10.dp),
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}
