// The example's host: it plays the Godot engine's part and no more. Like Godot's activity it wraps
// itself in the Godot object (the stand-in in stubs/) with a render view, creates each plug-in that
// the manifest's org.godotengine.plugin.v2.* meta-data names, starts their main loop, forwards its
// life cycle to them, and calls their @UsedByGodot methods by name as a game script does.
package com.jalrerio.holdem.nativevoice.example

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import org.godotengine.godot.Godot
import org.godotengine.godot.GodotRenderView
import org.godotengine.godot.gl.GLSurfaceView
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.UsedByGodot

class GodotHost : Activity() {
  lateinit var godot: Godot
  val plugins = mutableListOf<GodotPlugin>()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val view = GLSurfaceView(this)
    setContentView(view)
    godot = Godot(this).apply {
      activity = this@GodotHost
      renderView = GodotRenderView(view)
    }
    val meta = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData
    for (key in meta.keySet().filter { it.startsWith("org.godotengine.plugin.v2.") }.sorted()) {
      val plugin = Class.forName(meta.getString(key)!!).getConstructor(Godot::class.java).newInstance(godot)
      plugins += plugin as GodotPlugin
    }
    plugins.forEach { it.onGodotMainLoopStarted() }
  }

  override fun onPause() {
    super.onPause()
    plugins.forEach { it.onMainPause() }
  }

  override fun onResume() {
    super.onResume()
    plugins.forEach { it.onMainResume() }
  }

  override fun onDestroy() {
    plugins.forEach { it.onMainDestroy() }
    super.onDestroy()
  }

  @Deprecated("Godot forwards the old callback, as this host does.")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    @Suppress("DEPRECATION")
    super.onActivityResult(requestCode, resultCode, data)
    plugins.forEach { it.onMainActivityResult(requestCode, resultCode, data) }
  }

  // The script's words after the name are converted to the method's parameter types.
  fun call(name: String, args: List<String>): Any? {
    for (plugin in plugins) {
      val method = plugin.javaClass.methods.firstOrNull {
        it.name == name && it.parameterCount == args.size && it.isAnnotationPresent(UsedByGodot::class.java)
      } ?: continue
      val values = args.mapIndexed<String, Any> { i, a -> if (method.parameterTypes[i] == Int::class.javaPrimitiveType) a.toInt() else a }
      return method.invoke(plugin, *values.toTypedArray())
    }
    error("no plug-in method $name")
  }
}
