/*
 * Checks, through HostScript and the plug-in it loads, that the keep-alive service starts and
 * stops when asked, when armed, and on pause or screen-off. It also checks that stopping the host
 * moves the GL thread to an offscreen surface that keeps getting render requests. The GL calls are
 * read back by reflection from the GLSurfaceView's private thread and window-surface factory.
 */
package com.jalrerio.holdem.nativevoice

import android.app.Notification
import android.content.Intent
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder
import com.jalrerio.holdem.nativevoice.example.HostScript
import java.lang.reflect.Proxy
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLDisplay
import org.godotengine.godot.gl.GLSurfaceView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Keep-alive service, screen-off and the background game loop, through the example's host.
@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
  private val app = shadowOf(RuntimeEnvironment.getApplication())
  private val script = HostScript()
  private val view = script.host.godot.renderView!!.view as GLSurfaceView

  /**
   * Each call takes the next recorded start or stop off Robolectric's queue, so null means nothing
   * new was started or stopped since the last check.
   */
  private fun started() = app.nextStartedService?.component?.className
  private fun stopped() = app.nextStoppedService?.component?.className
  private val service = TableKeepAliveService::class.java.name

  @Test
  fun keepAliveRunsForegroundServiceWithItsNotification() {
    script.run("startKeepAlive")
    // Peek leaves the intent queued for started(), and the intent is reused to run the service as
    // Android would.
    val intent = app.peekNextStartedService()
    assertEquals(service, started())
    // Running onStartCommand is what calls startForeground, and Robolectric records that call
    // together with its notification.
    val running = Robolectric.buildService(TableKeepAliveService::class.java, intent).create().startCommand(0, 1).get()
    val notification = shadowOf(running).lastForegroundNotification
    assertEquals(R.drawable.ic_keep_alive, notification.smallIcon.resId)
    assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
    script.run("stopKeepAlive")
    assertEquals(service, stopped())
  }

  @Test
  fun armedKeepAliveStartsOnPauseAndStopsOnResume() {
    script.run("pause")
    script.run("resume")
    // Unarmed, pausing starts nothing, and arming alone starts nothing until the next pause.
    assertNull(started())
    script.run("armKeepAlive")
    assertNull(started())
    script.run("pause")
    assertEquals(service, started())
    script.run("resume")
    assertEquals(service, stopped())
  }

  @Test
  fun screenOffPausesRenderingAndStartsArmedKeepAlive() {
    script.host.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
    // wait 0 lets the main looper deliver the broadcast.
    script.run("wait 0")
    assertTrue(script.host.godot.renderView!!.stopped)
    assertNull(started())
    script.run("armKeepAlive")
    script.host.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
    script.run("wait 0")
    assertEquals(service, started())
  }

  @Test
  fun stopMovesGlThreadOffscreenAndStartBringsBackTheSurfaceAndMode() {
    val gl = glThread(view)
    script.run("pause")
    script.run("stop")
    assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, view.renderMode)
    // Stopping drops the real surface, resumes the thread and hands it an offscreen surface to
    // draw into on demand.
    assertEquals(listOf("surfaceDestroyed", "onResume", "surfaceCreated", "requestRender"), gl.told)
    gl.told.clear()
    script.run("wait 1000")
    // In the background the loop asks for two frames in 1000 ms of looper time.
    assertEquals(listOf("requestRender", "requestRender"), gl.told)
    gl.told.clear()
    script.run("start")
    assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, view.renderMode)
    // Starting drops the offscreen surface again. The list is not cleared below, so a size of 2
    // after the wait means no background request followed.
    assertEquals(listOf("onResume", "surfaceDestroyed"), gl.told)
    script.run("wait 1000")
    assertEquals(2, gl.told.size)
    // stopKeepAlive brings the foreground back as well.
    script.run("stop")
    script.run("stopKeepAlive")
    assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, view.renderMode)
    // The GL thread is left holding no EGL surface.
    assertFalse(gl.mHaveEglSurface)
  }

  @Test
  fun installedFactoryChoosesOffscreenOrRealSurface() {
    val real = Surface(SurfaceTexture(0))
    // Answers every call with the valid real surface, so getSurface always looks usable.
    val holder = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SurfaceHolder::class.java)) { _, _, _ -> real } as SurfaceHolder
    val egl = RecordingEgl()
    // As used here, windows lists what each createWindowSurface call passed on as the window.
    val windows = egl.windows
    val display = object : EGLDisplay() {}
    val config = object : EGLConfig() {}
    script.run("pause")
    script.run("stop")
    // Read by reflection: the factory installed on the view.
    val factory = GLSurfaceView::class.java.getDeclaredField("mEGLWindowSurfaceFactory")
      .apply { isAccessible = true }.get(view) as GLSurfaceView.EGLWindowSurfaceFactory
    // In the background even a valid real surface is passed over for the offscreen one.
    factory.createWindowSurface(egl, display, config, holder)
    assertTrue(windows.single() is Surface && windows.single() !== real)
    script.run("start")
    factory.createWindowSurface(egl, display, config, holder)
    // In the foreground the holder itself is passed through.
    assertSame(holder, windows[1])
    // Back in the foreground the offscreen surface is gone: an invalid real one gives no surface.
    assertNull(factory.createWindowSurface(egl, display, config, view.holder))
    // The refused call recorded nothing.
    assertEquals(2, windows.size)
  }
}
