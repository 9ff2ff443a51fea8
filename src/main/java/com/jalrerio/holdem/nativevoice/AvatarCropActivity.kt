/*
 * Lets the user adjust an image in a full-screen CropBoard and saves the result as a JPEG.
 * onCreate reads the source and destination paths from intent extras, decodes the source, and lays
 * out the board under a bottom bar with cancel and confirm actions. confirm asks the board for an
 * OUT-pixel export and writes it to the destination. A missing image, a failed export or a failed
 * write all end with RESULT_CANCELED.
 */
package com.jalrerio.holdem.nativevoice

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File

// 头像裁剪页:移动和缩放图片,导出 OUT×OUT 的 JPEG。
class AvatarCropActivity : Activity() {
  companion object {
    const val EXTRA_SRC = "src"
    const val EXTRA_DEST = "dest"
    const val OUT = 256

    // 解码源图,按长边下采样到不超过 2048
    fun decode(path: String): Bitmap? {
      // An empty path or missing file returns null, which makes onCreate cancel at once.
      if (path.isEmpty() || !File(path).exists()) return null
      // The first pass reads only the dimensions; s then doubles while the long edge divided by s
      // exceeds 2048. Example: 5000px gives 2500, then 1250, so s = 4.
      val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      BitmapFactory.decodeFile(path, bounds)
      var s = 1
      val longEdge = maxOf(bounds.outWidth, bounds.outHeight)
      while (longEdge / s > 2048) s *= 2
      return BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = s })
    }
  }

  private lateinit var board: CropBoard
  private var destPath = ""

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val src = intent.getStringExtra(EXTRA_SRC) ?: ""
    // A missing or empty destination falls back to the source path, so the source file is
    // overwritten.
    destPath = intent.getStringExtra(EXTRA_DEST)?.ifEmpty { src } ?: src
    val bmp = decode(src)
    if (bmp == null) {
      setResult(RESULT_CANCELED)
      finish()
      return
    }
    val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
    board = CropBoard(this, bmp)
    root.addView(board, FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

    // 底部操作条:取消 ... 移动和缩放 ... 使用
    val bar = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      setBackgroundColor(0xCC000000.toInt())
      setPadding(24, 28, 24, 36)
      gravity = Gravity.CENTER_VERTICAL
    }
    // The weights 1 : 1.4 : 1 give the middle label a little more width than each action.
    bar.addView(action("取消", false) { cancel() }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    bar.addView(TextView(this).apply {
      text = "移动和缩放"
      setTextColor(Color.WHITE)
      textSize = 16f
      gravity = Gravity.CENTER
    }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.4f))
    bar.addView(action("使用", true) { confirm() }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    root.addView(bar, FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))

    setContentView(root)
  }

  private fun action(label: String, bold: Boolean, fn: () -> Unit) = TextView(this).apply {
    text = label
    setTextColor(if (bold) Color.WHITE else 0xFFBBBBBB.toInt())
    textSize = 16f
    gravity = Gravity.CENTER
    isClickable = true
    setOnClickListener { fn() }
  }

  private fun cancel() {
    setResult(RESULT_CANCELED)
    finish()
  }

  private fun confirm() {
    val cropped = board.export(OUT)
    if (cropped == null) {
      setResult(RESULT_CANCELED)
      finish()
      return
    }
    try {
      val out = File(destPath)
      out.parentFile?.mkdirs()
      out.outputStream().use { cropped.compress(Bitmap.CompressFormat.JPEG, 90, it) }
      // The bitmap is recycled only when export returned a new bitmap rather than the source
      // itself.
      if (cropped !== board.source) cropped.recycle()
      setResult(RESULT_OK)
    } catch (e: Exception) {
      setResult(RESULT_CANCELED)
    }
    finish()
  }
}
