/*
 * Draws a crop frame over a displayed image and lets the user move it, or resize it from a corner,
 * by dragging. The caller owns imageOffset, imageSize, cropRect and isFixRate as MutableState; the
 * view reads them while dragging and drawing, and writes back only cropRect. The canvas extends
 * handleRadius beyond the image on every side, so cropRect is in canvas pixels and the image spans
 * from canvasMargin to its size plus canvasMargin on each axis. Each drag start picks one mode
 * (corner resize, frame move or neither), and that mode is kept in remembered state that onDrag
 * applies to every pointer move.
 */
package jp.co.melnetec.vrstatemetacamera.ui.screen

import android.util.Log
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import jp.co.melnetec.vrstatemetacamera.ui.extensions.contains
import jp.co.melnetec.vrstatemetacamera.ui.extensions.drawEmbossedCircle
import jp.co.melnetec.vrstatemetacamera.ui.extensions.drawEmbossedRect
import kotlin.math.abs
import kotlin.math.max

/**
 * imageOffset and imageSize are in pixels and are converted to dp below; aspectRatio is width
 * divided by height and is read only while isFixRate is true; handleRadius is both the canvas
 * margin and the reason the canvas is larger than the image.
 */
@Composable
fun CropView(
    modifier:Modifier=Modifier,
    imageOffset: MutableState<Offset>,
    imageSize: MutableState<IntSize>,
    aspectRatio: Float,
    cropRect: MutableState<Rect>,
    isFixRate: MutableState<Boolean>,
    handleRadius: Dp
) {
    // Density converts the pixel offset and size into dp, because the offset and size modifiers
    // take dp.
    val density = LocalDensity.current
    val imageOffsetDp = with(density) {
        DpOffset(
            x=imageOffset.value.x.toDp(),
            y=imageOffset.value.y.toDp()
        )
    }
    val imageSizeDp = with(density) {
        DpSize(
            width=imageSize.value.width.toDp(),
            height = imageSize.value.height.toDp()
        )
    }
    val scrimColor= Color.Black.copy(alpha=0.5f)
    // dragStart is set only for a frame move; dragNow follows the finger during other drags as the
    // start point plus every dragAmount, and stays null during a move.
    val dragStart = remember { mutableStateOf<Offset?>(null) }
    val dragNow=remember { mutableStateOf<Offset?>(null) }

    // 枠の移動変数
    val movingCrop= remember{ mutableStateOf(false) }
    // 角の移動変数
    val draggingCorner= remember { mutableStateOf<Corner?>(null) }
    // 引っ張る箇所の判定
    val handleAreaPx=with(density){30.dp.toPx()}
    // サイズの最小値を指定
    val minWidthPx=with(density){20.dp.toPx()}
    val minHeightPx=with(density){20.dp.toPx()}
    val circleRadius=with(density){12.dp.toPx()}
    // canvasMargin is handleRadius in pixels, matching the offset applied to the canvas, so adding
    // it turns image coordinates into canvas coordinates.
    val canvasMargin=with(density){handleRadius.toPx()}
    // Example: image 1000x800 px, handleRadius 12dp at density 2 gives a 24 px margin, a 1048x848
    // canvas, and an image area from (24,24) to (1024,824).
    Canvas(
        modifier = modifier
            .background(Color.Transparent)
            .offset(
                x=imageOffsetDp.x-handleRadius,
                y=imageOffsetDp.y-handleRadius
            )
            .size(
                width = imageSizeDp.width + (handleRadius *2),
                height = imageSizeDp.height + (handleRadius *2)
            )
            .pointerInput(Unit) {
            // With key Unit the gesture block is not restarted on recomposition; cropRect,
            // imageSize and isFixRate are read through their states, so their current values are
            // used. A corner is chosen first, as the first one within handleAreaPx in TopLeft,
            // TopRight, BottomLeft, BottomRight order, and only without a corner does a press
            // inside the frame start a move.
            detectDragGestures(
                onDragStart = { startOffset ->
                    val corners= mapOf(
                        Corner.TopLeft to Offset(cropRect.value.left,cropRect.value.top),
                        Corner.TopRight to Offset(cropRect.value.right,cropRect.value.top),
                        Corner.BottomLeft to Offset(cropRect.value.left,cropRect.value.bottom),
                        Corner.BottomRight to Offset(cropRect.value.right,cropRect.value.bottom)
                    )
                    // 角のドラッグ判定
                    draggingCorner.value = corners.entries.firstOrNull { (_, corner) ->
                        Log.d("onDragStart",(startOffset-corner).getDistance().toString())
                        (startOffset-corner).getDistance() < handleAreaPx
                    }?.key
                    // 枠内のドラッグの場合
                    if (draggingCorner.value == null && cropRect.value.contains(startOffset)) {
                        dragStart.value = startOffset
                        // Clearing dragNow keeps the null-safe plus in onDrag null, so the corner
                        // branch never sees a finger position during a move.
                        dragNow.value = null
                        movingCrop.value = true
                    } else {
                        movingCrop.value = false
                         // Reached for a corner drag and for a press outside the frame; dragNow
                         // starts at the press point. For a press outside with no corner, onDrag
                         // only updates dragNow.
                         dragNow.value=startOffset
                         dragStart.value=null
                    }
                },
                onDrag = { change, dragAmount ->
                    change.consume()
                    dragNow.value=dragNow.value?.plus(dragAmount)
                    if (movingCrop.value && dragStart.value != null) {
                        // 枠の移動
                        // 現在のcropRect
                        val currentCrop=cropRect.value
                        // 新しい枠の位置の計算([キャンバス開始位置の保持]+[ドラッグ距離]) -> 移動可能な最大サイズを設定
                        val newLeft = (currentCrop.left+dragAmount.x).coerceIn(canvasMargin, imageSize.value.width+canvasMargin -(currentCrop.right-currentCrop.left))
                        // Example: image width 1000, margin 24, crop width 300 keeps left in [24,
                        // 724], so right never passes 1024.
                        val newTop = (currentCrop.top+dragAmount.y).coerceIn(canvasMargin, imageSize.value.height+canvasMargin -(currentCrop.bottom-currentCrop.top))
                        // Right and bottom are derived from the old width and height, so a move
                        // never resizes the frame.
                        val newRight = newLeft + (currentCrop.right-currentCrop.left)
                        val newBottom =newTop + (currentCrop.bottom-currentCrop.top)
                        cropRect.value = Rect(newLeft, newTop, newRight, newBottom)
                    }
                    // 角のドラッグ移動
                    draggingCorner.value?.let { corner ->
                        // 反対側の角はサイズ変更後も位置を固定
                        val currentCrop = cropRect.value
                        // 対角線上の角の取得(基準点)
                        val oppositeCorner = when (corner) {
                            // The opposite corner is the fixed anchor that the new size is
                            // measured from.
                            Corner.TopLeft -> Offset(currentCrop.right, currentCrop.bottom)
                            Corner.TopRight -> Offset(currentCrop.left, currentCrop.bottom)
                            Corner.BottomLeft -> Offset(currentCrop.right, currentCrop.top)
                            Corner.BottomRight -> Offset(currentCrop.left, currentCrop.top)
                        }
                        // 現在ドラッグ中の角の位置を計算
                        val currentCorner = when (corner) {
                            Corner.TopLeft -> Offset(currentCrop.left, currentCrop.top)
                            Corner.TopRight -> Offset(currentCrop.right, currentCrop.top)
                            Corner.BottomLeft -> Offset(currentCrop.left, currentCrop.bottom)
                            Corner.BottomRight -> Offset(currentCrop.right, currentCrop.bottom)
                        }
                        val newCornerRaw = currentCorner + dragAmount
                        // 指の位置を画像の範囲内に収める
                        val newCorner = if (dragNow.value != null) {
                            // The corner is placed at the clamped absolute finger position, so it
                            // jumps to the finger even when the press began up to handleAreaPx
                            // away.
                            Offset(
                                    dragNow.value!!.x.coerceIn(canvasMargin,imageSize.value.width+canvasMargin),
                                    dragNow.value!!.y.coerceIn(canvasMargin,imageSize.value.height+canvasMargin)
                                )
                        } else {
                            newCornerRaw
                        }
                        // The distance is taken as abs, so the frame stays on the dragged corner's
                        // side of the anchor. Example: BottomRight dragged, anchor (100,100),
                        // finger (60,300), free ratio: width 40, height 200, frame (100,100) to
                        // (140,300).
                        val newWidth = max(minWidthPx, abs(oppositeCorner.x - newCorner.x))
                        val newHeight = if (isFixRate.value) {
                            // Example: aspectRatio 1.5 and width 300 give height 200; minHeightPx
                            // is not applied on this path.
                            newWidth / aspectRatio
                        } else {
                            max(minHeightPx, abs(oppositeCorner.y - newCorner.y))
                        }
                        // 新しい左上の位置を計算
                        val newTopLeft = when (corner) {
                            // Each corner places the top-left so the anchor stays at its opposite
                            // corner.
                            Corner.TopLeft -> Offset(oppositeCorner.x - newWidth, oppositeCorner.y - newHeight)
                            Corner.TopRight -> Offset(oppositeCorner.x, oppositeCorner.y - newHeight)
                            Corner.BottomLeft -> Offset(oppositeCorner.x - newWidth, oppositeCorner.y)
                            Corner.BottomRight -> Offset(oppositeCorner.x, oppositeCorner.y)
                        }
                        val newRect = Rect(
                            newTopLeft.x,
                            newTopLeft.y,
                            newTopLeft.x + newWidth,
                            newTopLeft.y + newHeight
                        )
                        // The new frame is used only if the image-bounds rectangle contains it;
                        // otherwise this move leaves cropRect as it was, so the frame stops
                        // instead of being clamped.
                        if(Rect(canvasMargin,canvasMargin,imageSize.value.width+canvasMargin,imageSize.value.height+canvasMargin).contains(newRect)){
                            // 新しい枠を設定
                            cropRect.value = newRect
                        }
                    }
                },
                onDragEnd = { ->
                    // リセット
                    movingCrop.value=false
                    draggingCorner.value=null
                    dragStart.value=null
                },
                onDragCancel = { ->
                    // リセット
                    movingCrop.value=false
                    draggingCorner.value=null
                    dragStart.value=null
                }
            )
        }
    ) {
        // Scrim sizes come from the image size, and positions from canvasMargin, so the margin
        // area stays undarkened.
        val canvasWidth=imageSize.value.width.toFloat()
        val canvasHeight=imageSize.value.height.toFloat()
        // The four bands do not overlap: top and bottom span the full width, left and right span
        // only the frame's height, so no area gets the half-alpha scrim twice.
        val canvasRect=cropRect.value
        // 描画開始位置はImageのマージン分を追加（左上から）
        drawRect(
            color=scrimColor,
            topLeft=Offset(canvasMargin,canvasMargin),
            size=Size(canvasWidth,(canvasRect.top-canvasMargin))
        )
        // The bottom band runs from the frame bottom to the image bottom, which is canvasHeight
        // plus canvasMargin.
        drawRect(
            color=scrimColor,
            topLeft=Offset(canvasMargin,canvasRect.bottom),
            size=Size(canvasWidth,canvasHeight+canvasMargin-canvasRect.bottom)
        )
        drawRect(
            color=scrimColor,
            topLeft=Offset(canvasMargin,canvasRect.top),
            size=Size((canvasRect.left-canvasMargin),canvasRect.bottom-canvasRect.top)
        )
        // The right band width is the image right edge, canvasWidth plus canvasMargin, minus the
        // frame right.
        drawRect(
            color=scrimColor,
            topLeft=Offset(canvasRect.right,canvasRect.top),
            size=Size(canvasWidth+ canvasMargin -canvasRect.right,canvasRect.bottom-canvasRect.top)
        )
        // 真ん中を透過
        drawRect(
            color=Color.Transparent,
            topLeft=Offset(canvasRect.left,canvasRect.top),
            size=Size(canvasRect.right-canvasRect.left,canvasRect.bottom-canvasRect.top)
        )
        // A 3 px white outline marks the frame over the undarkened area.
        drawEmbossedRect(
            topLeft=Offset(canvasRect.left,canvasRect.top),
            size=Size(canvasRect.right-canvasRect.left,canvasRect.bottom-canvasRect.top),
            baseColor=Color.White,
            style= Stroke(width=3f)
        )

        // Handles are drawn at the same four points that onDragStart tests against handleAreaPx.
        listOf(
            Offset(canvasRect.left,canvasRect.top),
            Offset(canvasRect.right,canvasRect.top),
            Offset(canvasRect.left,canvasRect.bottom),
            Offset(canvasRect.right,canvasRect.bottom)
        ).forEach { offset ->
            drawEmbossedCircle(offset, circleRadius, Color.White)

        }
    }
}
