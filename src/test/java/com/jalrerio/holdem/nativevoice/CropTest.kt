/*
 * Drives the avatar crop activity with synthetic touch events and checks what it writes. Each test
 * saves a four-colour PNG and opens the activity with the source and destination paths. It reaches
 * the CropBoard and the button bar as the first two children of the content view's layout. Native
 * graphics mode gives real pixels, so the saved crop can be checked colour by colour.
 */
package com.jalrerio.holdem.nativevoice

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

// The avatar crop screen: move and scale under the frame, then 使用 or 取消.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CropTest {
  private val app = RuntimeEnvironment.getApplication()
  private val src = File(app.filesDir, "source.png")
  private val dest = File(app.filesDir, "avatar.jpg")

  // 400×400 in four 200×200 quadrants: red, blue over green, yellow.
  private fun open(): Activity {
    val bmp = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)
    for (y in 0 until 400) for (x in 0 until 400) {
      bmp.setPixel(x, y, if (y < 200) { if (x < 200) Color.RED else Color.BLUE } else { if (x < 200) Color.GREEN else Color.YELLOW })
    }
    // PNG keeps the colours exact, so any colour drift in the result comes from cropping and
    // scaling.
    src.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    val intent = Intent(app, AvatarCropActivity::class.java).putExtra(AvatarCropActivity.EXTRA_SRC, src.path)
      .putExtra(AvatarCropActivity.EXTRA_DEST, dest.path)
    return Robolectric.buildActivity(AvatarCropActivity::class.java, intent).setup().get()
  }

  private fun root(activity: Activity) = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup

  private fun tap(activity: Activity, text: String) {
    // The bar is the layout's second child; single fails unless exactly one button shows the text.
    val bar = root(activity).getChildAt(1) as ViewGroup
    (0 until bar.childCount).map { bar.getChildAt(it) as TextView }.single { it.text == text }.performClick()
  }

  private fun touch(board: CropBoard, action: Int, vararg xy: Float) {
    val n = xy.size / 2
    // Pointer ids run 0..n-1 in the order of the x, y pairs; for pointer down and up the action
    // must carry the pointer index.
    val ids = Array(n) { MotionEvent.PointerProperties().apply { id = it } }
    val coords = Array(n) { MotionEvent.PointerCoords().apply { x = xy[it * 2]; y = xy[it * 2 + 1] } }
    val now = SystemClock.uptimeMillis()
    board.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, ids, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
  }

  @Test
  fun useWritesTheFramedPartAfterAMoveAndAScale() {
    val activity = open()
    val board = root(activity).getChildAt(0) as CropBoard
    // Centre of the view, which is also the frame's centre.
    val cx = board.width / 2f
    val cy = board.height / 2f
    // Pinch to twice the size about the frame's centre: the frame now covers the middle 200×200.
    val second = MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
    touch(board, MotionEvent.ACTION_DOWN, cx - 50, cy)
    // Both fingers are 50 from their focus, so the board records a span of 50.
    touch(board, second, cx - 50, cy, cx + 50, cy)
    // A span of 100 against 50 doubles the scale about a focus that has not moved.
    touch(board, MotionEvent.ACTION_MOVE, cx - 100, cy, cx + 100, cy)
    // Lifting pointer 1 leaves a span of 0, so the next one-finger move does not rescale.
    touch(board, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 100, cy, cx + 100, cy)
    touch(board, MotionEvent.ACTION_UP, cx - 100, cy)
    // Drag far right: the picture stops with its left edge on the frame, so x 0..200, y 100..300.
    touch(board, MotionEvent.ACTION_DOWN, cx, cy)
    touch(board, MotionEvent.ACTION_MOVE, cx + 1000, cy)
    touch(board, MotionEvent.ACTION_UP, cx + 1000, cy)
    tap(activity, "使用")
    assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    assertTrue(activity.isFinishing)
    val out = BitmapFactory.decodeFile(dest.path)
    // The activity writes the crop at 256 pixels a side, whatever the frame size.
    assertEquals(listOf(256, 256), listOf(out.width, out.height))
    // Compares each channel with a tolerance below 40, allowing for blending from scaling.
    fun near(x: Int, y: Int, color: Int) {
      val p = out.getPixel(x, y)
      val diff = listOf(Color.red(p) - Color.red(color), Color.green(p) - Color.green(color), Color.blue(p) - Color.blue(color))
      assertTrue("pixel $x,$y is ${Integer.toHexString(p)}", diff.all { Math.abs(it) < 40 })
    }
    // Output y 20 maps to source y about 116 and x 16, inside red; (235,100) maps to about
    // (184,178), still red.
    near(20, 20, Color.RED)
    near(235, 100, Color.RED)
    // Rows 150 and 235 map past source y 200, into green.
    near(20, 150, Color.GREEN)
    near(235, 235, Color.GREEN)
  }

  @Test
  fun cancelWritesNothingAndAnUnreadableSourceCancelsAtOnce() {
    val activity = open()
    tap(activity, "取消")
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    assertTrue(activity.isFinishing)
    // Cancelling must not create the destination file.
    assertFalse(dest.exists())
    // Overwriting the source with text makes it undecodable, so the activity gives up during
    // setup.
    src.writeText("not a picture")
    val unreadable = Robolectric.buildActivity(AvatarCropActivity::class.java,
      Intent(app, AvatarCropActivity::class.java).putExtra(AvatarCropActivity.EXTRA_SRC, src.path)
        .putExtra(AvatarCropActivity.EXTRA_DEST, dest.path)).setup().get()
    assertTrue(unreadable.isFinishing)
    assertEquals(Activity.RESULT_CANCELED, shadowOf(unreadable).resultCode)
  }
}
