/*
 * Keeps the Godot GL view rendering while its activity is in the background by pointing the
 * GLSurfaceView's EGL window surface at an offscreen SurfaceTexture-backed Surface. Lifecycle
 * callbacks from attach call scheduleBackground or scheduleForeground, which post startPump or
 * stopPump to the main thread. These drive the private GLThread through reflection, wait on a
 * daemon thread until its EGL surface is released, then recreate it and start or stop a periodic
 * requestRender tick. The seq counter and the pumping and offscreen flags are shared by
 * main-thread posts, the waiter thread and the factory on the GL thread; each delayed post checks
 * its captured seq and drops itself if seq has moved on.
 */
package com.jalrerio.holdem.nativevoice

import android.app.Activity
import android.app.Application
import android.graphics.SurfaceTexture
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import android.view.SurfaceHolder
import java.lang.reflect.Field
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLDisplay
import javax.microedition.khronos.egl.EGLSurface
import org.godotengine.godot.Godot
import org.godotengine.godot.gl.GLSurfaceView

// 后台保活:Activity 进后台时让 GLThread 把 EGLSurface 建在离屏 SurfaceTexture 上,
// 并按 FRAME_MS 定时 requestRender;回到前台时再切回真实 Surface 并恢复原渲染模式。
class AndroidGameLoop(
  private val godot: Godot,
  private val currentActivity: () -> Activity?,
) {
  companion object {
    private const val TAG = "TableKeepAlive"
    // 后台每 500ms 渲染一帧
    private const val FRAME_MS = 500L
  }

  /**
   * startPump, stopPump, the tick and every delayed continuation run through this handler on the
   * main thread.
   */
  private val main = Handler(Looper.getMainLooper())
  /**
   * Runs the blocking waitUntilEglReleased polls so the main thread never sleeps; as a daemon
   * thread it does not keep the process alive.
   */
  private val waiter: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "suoha-loop").apply { isDaemon = true }
  }
  private var callbacks: Application.ActivityLifecycleCallbacks? = null

  /**
   * Read by OffscreenFactory on the GL thread, which is why it is atomic rather than a plain var.
   */
  private val offscreen = AtomicBoolean(false)
  /**
   * True from startPump until stopPump or detach; the tick and every delayed post stop or bail out
   * once it is false.
   */
  private val pumping = AtomicBoolean(false)
  /**
   * One-time guards, so the factory is never wrapped twice and the holder callback is never added
   * twice.
   */
  private var factoryInstalled = false
  private var holderHooked = false

  // 离屏渲染目标
  private var texture: SurfaceTexture? = null
  private var surface: Surface? = null

  // 纪元戳:每次前后台切换自增。延迟任务只在戳没变时执行,旧任务看到不一致直接退出。
  private val seq = AtomicInteger(0)
  /**
   * Captured only on the first background switch and never reset, so every later foreground
   * restores that first mode.
   */
  private var savedMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
  private var modeSaved = false

  /**
   * Does nothing without a current activity or application, or if callbacks are already
   * registered.
   */
  fun attach() {
    val activity = currentActivity() ?: return
    val application = activity.application ?: return
    if (callbacks != null) return
    val callbacks = object : Application.ActivityLifecycleCallbacks {
      override fun onActivityStarted(activity: Activity) {
        // Events from any other activity are ignored.
        if (activity !== currentActivity()) return
        scheduleForeground()
      }
      override fun onActivityStopped(activity: Activity) {
        // A finishing activity is skipped so that no pump starts while it is closing.
        if (activity !== currentActivity() || activity.isFinishing) return
        scheduleBackground()
      }
      override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
      override fun onActivityResumed(activity: Activity) {}
      override fun onActivityPaused(activity: Activity) {}
      override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
      override fun onActivityDestroyed(activity: Activity) {}
    }
    application.registerActivityLifecycleCallbacks(callbacks)
    this.callbacks = callbacks
  }

  /**
   * Incrementing seq first makes every pending post with an older token skip its work; shutdownNow
   * interrupts a running poll, which returns on InterruptedException.
   */
  fun detach() {
    seq.incrementAndGet()
    pumping.set(false)
    offscreen.set(false)
    main.removeCallbacks(tick)
    releaseOffscreen()
    val application = currentActivity()?.application
    callbacks?.let {
      try {
        application?.unregisterActivityLifecycleCallbacks(it)
      } catch (_: Exception) {}
    }
    callbacks = null
    waiter.shutdownNow()
  }

  fun scheduleBackground() {
    // Example: background takes token 5; if a foreground bumps seq to 6 before this post runs, 5
    // != 6 and startPump is skipped.
    val s = seq.incrementAndGet()
    main.post {
      if (s != seq.get()) return@post
      val a = currentActivity()
      if (a == null || a.isFinishing || a.isDestroyed) return@post
      startPump(s)
    }
  }

  fun scheduleForeground() {
    seq.incrementAndGet()
    // Cleared immediately, before stopPump runs, so any window surface the GL thread creates from
    // now on goes to the real holder.
    offscreen.set(false)
    main.post { stopPump() }
  }

  // 进入后台:切到 WHEN_DIRTY,让 GLThread 释放真实 EGLSurface,等释放完后在离屏 Surface 上重建并开始定时渲染。
  private fun startPump(token: Int) {
    // Returns silently if the render view is not a GLSurfaceView or mGLThread cannot be read.
    val view = glView() ?: return
    installFactory(view)
    hookHolder(view)
    val gl = glThread(view) ?: return

    if (!modeSaved) {
      savedMode = try {
        view.renderMode
      } catch (e: Exception) {
        GLSurfaceView.RENDERMODE_CONTINUOUSLY
      }
      modeSaved = true
    }
    pumping.set(true)
    // The offscreen flag and Surface must be ready before surfaceDestroyed and onResume, so that
    // when the GL thread recreates its surface the factory finds a valid offscreen target.
    offscreen.set(true)
    ensureOffscreen(view)
    try {
      view.renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
    } catch (e: Exception) {
      Log.w(TAG, "render mode failed", e)
    }
    // surfaceDestroyed makes the GL thread drop its current EGL surface; onResume keeps it from
    // staying paused after the activity stopped.
    call(gl, "surfaceDestroyed")
    call(gl, "onResume")
    waiter.execute {
      waitUntilEglReleased(gl)
      main.post {
        // Drops out if a foreground switch, detach or a newer background happened during the wait.
        if (token != seq.get() || !pumping.get()) return@post
        call(gl, "surfaceCreated")
        call(gl, "requestRender")
        // Removing before posting keeps at most one tick pending.
        main.removeCallbacks(tick)
        main.postDelayed(tick, FRAME_MS)
        Log.i(TAG, "background game loop on")
      }
    }
  }

  private fun stopPump() {
    // getAndSet reports whether a pump was running; only then must the GL thread be detached from
    // the offscreen surface before it is released.
    val wasPumping = pumping.getAndSet(false)
    offscreen.set(false)
    main.removeCallbacks(tick)
    val view = glView()
    val gl = view?.let { glThread(it) }
    if (view != null && gl != null && wasPumping) {
      // The GL thread has to let go of its offscreen EGL surface before releaseOffscreen frees the
      // Surface under it.
      call(gl, "onResume")
      call(gl, "surfaceDestroyed")
      waiter.execute {
        waitUntilEglReleased(gl)
        main.post {
          // A newer background switch started during the wait, so the offscreen surface it uses is
          // left alone.
          if (pumping.get()) return@post
          releaseOffscreen()
          val current = glView()
          val currentGl = current?.let { glThread(it) }
          // The GL thread is reattached here only when the real holder surface is already valid;
          // otherwise this block does not give it a surface.
          val realSurfaceValid = current?.holder?.surface?.isValid == true
          if (current != null && currentGl != null && realSurfaceValid && !pumping.get()) {
            call(currentGl, "surfaceCreated")
            call(currentGl, "requestRender")
          }
          if (current != null && modeSaved) {
            try {
              current.renderMode = savedMode
            } catch (_: Exception) {}
          }
          Log.i(TAG, "background game loop off")
        }
      }
    } else {
      releaseOffscreen()
      if (view != null && modeSaved) {
        try {
          view.renderMode = savedMode
        } catch (_: Exception) {}
      }
    }
  }

  // 替换 GLSurfaceView 的 mEGLWindowSurfaceFactory:离屏模式或真实 Surface 无效时,把 EGLSurface 建在离屏 Surface 上。
  private class OffscreenFactory(
    private val original: GLSurfaceView.EGLWindowSurfaceFactory,
    private val offscreen: AtomicBoolean,
    private val surface: () -> Surface?,
  ) : GLSurfaceView.EGLWindowSurfaceFactory {
    override fun createWindowSurface(
      egl: EGL10,
      display: EGLDisplay,
      config: EGLConfig,
      nativeWindow: Any
    ): EGLSurface? {
      // Case choice: offscreen mode or an invalid real surface uses the offscreen Surface if it is
      // valid, otherwise the real surface if valid, otherwise null; in any other case the original
      // factory is used.
      val realValid = (nativeWindow as? SurfaceHolder)?.surface?.isValid == true
      return when {
        offscreen.get() || !realValid -> {
          val s = surface()
          if (s == null || !s.isValid) {
            if (realValid) original.createWindowSurface(egl, display, config, nativeWindow) else null.also {
              Log.e(TAG, "no surface for game loop")
            }
          } else {
            try {
              egl.eglCreateWindowSurface(display, config, s, null)
            } catch (e: Exception) {
              Log.e(TAG, "offscreen surface failed", e)
              null
            }
          }
        }
        else -> original.createWindowSurface(egl, display, config, nativeWindow)
      }
    }
    /**
     * Destruction is delegated whichever window the EGLSurface was built on.
     */
    override fun destroySurface(egl: EGL10, display: EGLDisplay, surface: EGLSurface) {
      original.destroySurface(egl, display, surface)
    }
  }

  // 后台期间真实 Surface 被销毁时,等 EGL 释放后重新挂到离屏 Surface 上继续渲染
  private fun hookHolder(view: GLSurfaceView) {
    if (holderHooked) return
    holderHooked = true
    view.holder.addCallback(object : SurfaceHolder.Callback {
      override fun surfaceCreated(holder: SurfaceHolder) {}
      override fun surfaceChanged(holder: SurfaceHolder, format: Int, w: Int, h: Int) {}
      // Token is taken when the real surface goes away, so a later foreground or detach cancels
      // the reattach.
      override fun surfaceDestroyed(holder: SurfaceHolder) {
        if (!pumping.get()) return
        val myToken = seq.get()
        val gl = glThread(view) ?: return
        waiter.execute {
          waitUntilEglReleased(gl)
          main.post {
            if (myToken != seq.get() || !pumping.get()) return@post
            // Forced back on in case a foreground switch cleared it before being superseded.
            offscreen.set(true)
            ensureOffscreen(view)
            call(gl, "onResume")
            call(gl, "surfaceCreated")
            call(gl, "requestRender")
          }
        }
      }
    })
  }

  private fun installFactory(view: GLSurfaceView) {
    if (factoryInstalled) return
    // The wrapper reads this.surface through a lambda, so it sees each Surface that
    // ensureOffscreen or releaseOffscreen puts in later.
    val f = GLSurfaceView::class.java.getDeclaredField("mEGLWindowSurfaceFactory").apply { isAccessible = true }
    val original = f.get(view) as GLSurfaceView.EGLWindowSurfaceFactory
    f.set(view, OffscreenFactory(original, offscreen) { this.surface })
    factoryInstalled = true
  }

  // 离屏 SurfaceTexture 尺寸跟随 view,限制在 16..2048
  private fun ensureOffscreen(view: GLSurfaceView) {
    // An existing valid Surface is reused, so its size is fixed when it is first created.
    if (surface?.isValid == true) return
    releaseOffscreen()
    // Example: a 3000x0 view gives a 2048x16 buffer.
    val w = view.width.coerceIn(16, 2048)
    val h = view.height.coerceIn(16, 2048)
    val t = SurfaceTexture(0).apply { setDefaultBufferSize(w, h) }
    texture = t
    surface = Surface(t)
  }

  /**
   * Exceptions are swallowed and both fields are nulled, so the next ensureOffscreen builds a new
   * pair.
   */
  private fun releaseOffscreen() {
    try {
      surface?.release()
    } catch (_: Exception) {}
    surface = null
    try {
      texture?.release()
    } catch (_: Exception) {}
    texture = null
  }

  // 后台定时渲染:每次只排一个延迟任务
  private val tick = object : Runnable {
    override fun run() {
      // When pumping is off, or the view or GL thread is missing, the tick does not reschedule
      // itself, and the loop stays stopped until the next startPump.
      if (!pumping.get()) return
      val view = glView() ?: return
      val gl = glThread(view) ?: return
      call(gl, "requestRender")
      main.postDelayed(this, FRAME_MS)
    }
  }

  private fun glView(): GLSurfaceView? = godot.renderView?.view as? GLSurfaceView

  /**
   * Looked up on every call without caching, so a replaced view is picked up.
   */
  private fun glThread(view: GLSurfaceView): Any? = try {
    GLSurfaceView::class.java.getDeclaredField("mGLThread").apply { isAccessible = true }.get(view)
  } catch (e: Exception) {
    Log.w(TAG, "gl thread missing", e)
    null
  }

  /**
   * Invokes a public no-argument method by name; a failure is only logged and the caller carries
   * on.
   */
  private fun call(thread: Any, name: String) {
    try {
      thread.javaClass.getMethod(name).invoke(thread)
    } catch (e: Exception) {
      Log.w(TAG, "$name failed", e)
    }
  }

  // 轮询 GLThread 的 mHaveEglSurface,最多等 800ms;字段拿不到时直接返回。
  private fun waitUntilEglReleased(thread: Any) {
    val f: Field = try {
      thread.javaClass.getDeclaredField("mHaveEglSurface").apply { isAccessible = true }
    } catch (e: Exception) {
      return
    }
    // Polls every 15ms, about 53 times, for up to 800ms; on timeout it only logs, and the caller
    // continues anyway.
    val deadline = SystemClock.uptimeMillis() + 800
    while (SystemClock.uptimeMillis() < deadline) {
      val held = try {
        f.getBoolean(thread)
      } catch (e: Exception) {
        return
      }
      if (!held) return
      try { Thread.sleep(15) } catch (_: InterruptedException) { return }
    }
    Log.w(TAG, "egl surface still held")
  }
}
