/*
 * Shows a bitmap under a square crop frame centred in the view, lets one finger pan it and two
 * fingers pinch it, then cuts the framed square out of the bitmap. onSizeChanged lays out the
 * frame and the darkened area and resets the fit. onTouchEvent updates scale and offset from the
 * pointers' mean position and spread, onDraw paints with those values, and export maps the frame
 * back into bitmap pixels. Before the first layout the frame is empty, so export returns null.
 */
package com.jalrerio.holdem.nativevoice

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import kotlin.math.hypot
import kotlin.math.roundToInt

// 裁剪画板:图片在方形裁剪框下拖动(单指)和缩放(双指),图片始终盖满裁剪框。
class CropBoard(context: Context, val source: Bitmap) : View(context) {
  // 裁剪框(view 坐标),边长取短边的 80%
  private val frame = RectF()
  // 图片左上角在 view 中的位置和缩放倍数
  private var scale = 1f
  private var offX = 0f
  private var offY = 0f
  /**
   * Focus (mean pointer position) and span of the previous event; each move is measured against
   * these.
   */
  private var lastX = 0f
  private var lastY = 0f
  private var lastSpan = 0f

  // 绘制用:图片变换和框外区域,尺寸变化时才重建区域
  private val imageMatrix = Matrix()
  /**
   * Even-odd fill turns the view rectangle plus the frame rectangle into just the area outside the
   * frame.
   */
  private val outside = Path().apply { fillType = Path.FillType.EVEN_ODD }
  private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)
  private val shade = Paint().apply { color = 0x99000000.toInt() }
  private val border = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.WHITE
    style = Paint.Style.STROKE
    strokeWidth = 3f
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    // For a 1000×2000 view the side is 800, and the frame spans 100..900 across and 600..1400
    // down.
    val side = minOf(w, h) * 0.8f
    frame.set((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2)
    outside.reset()
    outside.addRect(0f, 0f, w.toFloat(), h.toFloat(), Path.Direction.CW)
    outside.addRect(frame, Path.Direction.CW)
    // 初始:刚好盖满裁剪框并居中
    scale = minScale()
    offX = frame.centerX() - source.width * scale / 2
    offY = frame.centerY() - source.height * scale / 2
    clamp()
  }

  private fun minScale() = maxOf(frame.width() / source.width, frame.height() / source.height)

  /**
   * The upper bound is 8 unless the fit itself needs more, so coerceIn never gets a minimum above
   * its maximum.
   */
  private fun limitScale(s: Float) = s.coerceIn(minScale(), maxOf(minScale(), 8f))

  // 缩放不小于盖满裁剪框的倍数,平移不让裁剪框露出图片外
  private fun clamp() {
    scale = limitScale(scale)
    // Keeps the image's left edge at or left of the frame and its right edge at or right of it;
    // the range is never empty because scale is at least minScale.
    offX = offX.coerceIn(frame.right - source.width * scale, frame.left)
    offY = offY.coerceIn(frame.bottom - source.height * scale, frame.top)
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    // 抬起的手指不计入焦点和跨度
    val skip = if (event.actionMasked == MotionEvent.ACTION_POINTER_UP) event.actionIndex else -1
    var sx = 0f
    var sy = 0f
    var n = 0
    for (i in 0 until event.pointerCount) {
      if (i == skip) continue
      sx += event.getX(i)
      sy += event.getY(i)
      n++
    }
    if (n == 0) return true
    val fx = sx / n
    val fy = sy / n
    // With one finger the span is 0, so a one-finger move only pans.
    var span = 0f
    for (i in 0 until event.pointerCount) {
      if (i != skip) span += hypot(event.getX(i) - fx, event.getY(i) - fy)
    }
    span /= n
    if (event.actionMasked == MotionEvent.ACTION_MOVE) {
      // 以焦点为中心缩放,再跟随焦点平移
      val old = scale
      if (lastSpan > 0f && span > 0f) {
        scale = limitScale(scale * span / lastSpan)
      }
      // Keeps the bitmap point that sat under the old focus under the new one. For example, with
      // scale going from 2 to 4, offX 100 and the focus at 500 both times, offX becomes 500 - 400
      // × 2 = -300.
      offX = fx - (lastX - offX) * scale / old
      offY = fy - (lastY - offY) * scale / old
      clamp()
      invalidate()
    }
    // Down, pointer-down and pointer-up only record focus and span, so adding or lifting a finger
    // never makes the image jump.
    lastX = fx
    lastY = fy
    lastSpan = span
    return true
  }

  override fun onDraw(canvas: Canvas) {
    // Bitmap pixel (x, y) lands at (offX + x·scale, offY + y·scale).
    imageMatrix.setScale(scale, scale)
    imageMatrix.postTranslate(offX, offY)
    canvas.drawBitmap(source, imageMatrix, bitmapPaint)
    // 框外压暗
    canvas.drawPath(outside, shade)
    canvas.drawRect(frame, border)
  }

  // 导出裁剪框内的部分为 size×size;还没布局时返回 null
  fun export(size: Int): Bitmap? {
    if (frame.isEmpty) return null
    // Frame side in bitmap pixels: a frame 800 wide at scale 4 gives 200, and with offX -300 and
    // frame.left 100, x is 100.
    val side = (frame.width() / scale).roundToInt().coerceIn(1, minOf(source.width, source.height))
    val x = ((frame.left - offX) / scale).roundToInt().coerceIn(0, source.width - side)
    val y = ((frame.top - offY) / scale).roundToInt().coerceIn(0, source.height - side)
    return try {
      val part = Bitmap.createBitmap(source, x, y, side, side)
      val out = Bitmap.createScaledBitmap(part, size, size, true)
      // createBitmap can return source itself and createScaledBitmap can return part itself, so
      // only a distinct intermediate bitmap is recycled.
      if (part !== out && part !== source) part.recycle()
      out
    } catch (e: Exception) {
      null
    }
  }
}
