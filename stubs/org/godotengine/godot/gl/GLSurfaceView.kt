// Stand-in for the Godot engine's GLSurfaceView, not a renderer: its GL thread draws nothing and only
// keeps what it is told (whether it holds an EGL surface, and every call), so a run can see it.
package org.godotengine.godot.gl

import android.content.Context
import android.view.SurfaceView
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLDisplay
import javax.microedition.khronos.egl.EGLSurface

open class GLSurfaceView(context: Context) : SurfaceView(context) {
  companion object {
    const val RENDERMODE_WHEN_DIRTY = 0
    const val RENDERMODE_CONTINUOUSLY = 1
  }

  interface EGLWindowSurfaceFactory {
    fun createWindowSurface(egl: EGL10, display: EGLDisplay, config: EGLConfig, nativeWindow: Any): EGLSurface?
    fun destroySurface(egl: EGL10, display: EGLDisplay, surface: EGLSurface)
  }

  private class DefaultWindowSurfaceFactory : EGLWindowSurfaceFactory {
    override fun createWindowSurface(egl: EGL10, display: EGLDisplay, config: EGLConfig, nativeWindow: Any): EGLSurface? =
      egl.eglCreateWindowSurface(display, config, nativeWindow, null)

    override fun destroySurface(egl: EGL10, display: EGLDisplay, surface: EGLSurface) {
      egl.eglDestroySurface(display, surface)
    }
  }

  class GLThread {
    @Volatile var mHaveEglSurface = false
    val told = mutableListOf<String>()

    fun surfaceCreated() { told += "surfaceCreated"; mHaveEglSurface = true }
    fun surfaceDestroyed() { told += "surfaceDestroyed"; mHaveEglSurface = false }
    fun onResume() { told += "onResume" }
    fun requestRender() { told += "requestRender" }
  }

  var renderMode = RENDERMODE_CONTINUOUSLY
  private var mEGLWindowSurfaceFactory: EGLWindowSurfaceFactory = DefaultWindowSurfaceFactory()
  private val mGLThread = GLThread()
}
