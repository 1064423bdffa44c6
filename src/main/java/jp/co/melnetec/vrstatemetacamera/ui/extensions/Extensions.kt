/*
 * Compose helper extensions for converting a Dp to a TextUnit through the current composition
 * density, testing whether one Rect fully encloses another, and drawing circles and rectangles
 * with an embossed look. The two emboss helpers paint three layers in a fixed order: a light halo
 * shifted up and left, a dark copy shifted down and right, then the base shape on top. Later
 * layers cover earlier ones, so only the offset edges of the two shadows stay visible.
 */
package jp.co.melnetec.vrstatemetacamera.ui.extensions

import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.DrawStyle
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

/**
 * Reads LocalDensity, so it can only be called during composition. Density.toSp divides by the
 * font scale, so 16.dp at fontScale 2 gives 8.sp.
 */
@Composable
fun Dp.asSp(): TextUnit {
    val density = LocalDensity.current
    return with(density) { this@asSp.toSp() }
}

/**
 * Edges compare inclusively, so a rect contains itself and a rect touching the border counts as
 * inside.
 */
fun Rect.contains(other: Rect): Boolean {
    return left <= other.left && top <= other.top && right >= other.right && bottom >= other.bottom
}

fun DrawScope.drawEmbossedCircle(
    center: Offset,
    radius: Float,
    baseColor: Color,
    shadowOffset: Float = 4f,
    lightColor: Color = Color.Gray.copy(alpha = 0.2f),
    shadowColor: Color = Color.Black.copy(alpha = 0.3f)
) {
    // With the default shadowOffset of 4, the halo's centre moves 2px up and left and its radius
    // grows by 2, so it shows past the base on the upper-left side.
    val lightOffset = center - Offset(shadowOffset / 2, shadowOffset / 2)
    drawCircle(
        color = lightColor,
        radius = radius + shadowOffset / 2,
        center = lightOffset
    )
    // The dark copy moves the full offset, 4px down and right by default, and keeps the base
    // radius.
    val darkOffset = center + Offset(shadowOffset, shadowOffset)
    drawCircle(
        color = shadowColor,
        radius = radius,
        center = darkOffset
    )
    drawCircle(
        color = baseColor,
        radius = radius,
        center = center
    )
}

fun DrawScope.drawEmbossedRect(
    topLeft: Offset,
    size: Size,
    baseColor: Color,
    style: DrawStyle = Fill,
    shadowOffset: Float = 4f,
    lightColor: Color = Color.Gray.copy(alpha = 0.2f),
    shadowColor: Color = Color.Black.copy(alpha = 0.3f)
) {
    // 明るい影の描画
    val lightOffset = topLeft - Offset(shadowOffset / 2, shadowOffset / 2)
    // The light rect grows by only half an offset. With an offset of 4 it starts 2px up and left
    // and ends at the base's bottom-right corner, so only its top and left edges show.
    val lightSize = Size(
        size.width + shadowOffset / 2,
        size.height + shadowOffset / 2
    )
    drawRect(
        color = lightColor,
        topLeft = lightOffset,
        size = lightSize,
        style = style
    )

    // 暗い影の描画
    val darkOffset = topLeft + Offset(shadowOffset, shadowOffset)
    // With a Stroke style every layer is outlined rather than filled, so the shadows appear as
    // offset outlines beside the base.
    drawRect(
        color = shadowColor,
        topLeft = darkOffset,
        size = size,
        style = style
    )

    // ベース色の描画
    drawRect(
        color = baseColor,
        topLeft = topLeft,
        size = size,
        style = style
    )
}
