/*
 * Test double for EGL10 that records, in call order, the native window passed to each
 * window-surface request and otherwise does nothing. Every other call reports failure or absence
 * with false, null or zero, so code that walks an EGL path can run without a real display while a
 * test reads back which windows were used.
 */
package com.jalrerio.holdem.nativevoice

import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLContext
import javax.microedition.khronos.egl.EGLDisplay
import javax.microedition.khronos.egl.EGLSurface

// Keeps the window each surface is asked for. A plain class: a Proxy would run EGL10's static
// set-up, whose native library the JVM lacks.
@Suppress("OVERRIDE_DEPRECATION")
class RecordingEgl : EGL10 {
  /**
   * Grows by one entry per eglCreateWindowSurface call, with duplicates and null windows included;
   * nothing clears it, so it holds every call made on this instance.
   */
  val windows = mutableListOf<Any?>()

  override fun eglCreateWindowSurface(d: EGLDisplay?, c: EGLConfig?, window: Any?, a: IntArray?): EGLSurface? {
    windows += window
    // Null is what a failed surface creation returns, so callers take their no-surface path, but
    // only after the window is recorded.
    return null
  }

  /**
   * The remaining methods ignore their arguments and touch no state; false is EGL's failure
   * result.
   */
  override fun eglChooseConfig(d: EGLDisplay?, a: IntArray?, c: Array<out EGLConfig>?, n: Int, o: IntArray?) = false
  override fun eglCopyBuffers(d: EGLDisplay?, s: EGLSurface?, p: Any?) = false
  override fun eglCreateContext(d: EGLDisplay?, c: EGLConfig?, s: EGLContext?, a: IntArray?): EGLContext? = null
  override fun eglCreatePbufferSurface(d: EGLDisplay?, c: EGLConfig?, a: IntArray?): EGLSurface? = null
  override fun eglCreatePixmapSurface(d: EGLDisplay?, c: EGLConfig?, p: Any?, a: IntArray?): EGLSurface? = null
  override fun eglDestroyContext(d: EGLDisplay?, c: EGLContext?) = false
  override fun eglDestroySurface(d: EGLDisplay?, s: EGLSurface?) = false
  override fun eglGetConfigAttrib(d: EGLDisplay?, c: EGLConfig?, n: Int, v: IntArray?) = false
  override fun eglGetConfigs(d: EGLDisplay?, c: Array<out EGLConfig>?, n: Int, o: IntArray?) = false
  override fun eglGetCurrentContext(): EGLContext? = null
  override fun eglGetCurrentDisplay(): EGLDisplay? = null
  override fun eglGetCurrentSurface(n: Int): EGLSurface? = null
  override fun eglGetDisplay(p: Any?): EGLDisplay? = null
  /**
   * Zero is returned for every call, whatever happened before.
   */
  override fun eglGetError() = 0
  override fun eglInitialize(d: EGLDisplay?, v: IntArray?) = false
  override fun eglMakeCurrent(d: EGLDisplay?, s: EGLSurface?, r: EGLSurface?, c: EGLContext?) = false
  override fun eglQueryContext(d: EGLDisplay?, c: EGLContext?, n: Int, v: IntArray?) = false
  override fun eglQueryString(d: EGLDisplay?, n: Int): String? = null
  override fun eglQuerySurface(d: EGLDisplay?, s: EGLSurface?, n: Int, v: IntArray?) = false
  override fun eglReleaseThread() = false
  override fun eglSwapBuffers(d: EGLDisplay?, s: EGLSurface?) = false
  override fun eglTerminate(d: EGLDisplay?) = false
  override fun eglWaitGL() = false
  override fun eglWaitNative(n: Int, p: Any?) = false
}
