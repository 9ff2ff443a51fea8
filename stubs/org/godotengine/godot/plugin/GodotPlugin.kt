// Stand-in for the Godot engine's plug-in base class: the hooks the host forwards, all empty here.
package org.godotengine.godot.plugin

import android.app.Activity
import android.content.Context
import android.content.Intent
import org.godotengine.godot.Godot

abstract class GodotPlugin(val godot: Godot) {
  val activity: Activity? get() = godot.activity
  val context: Context? get() = godot.context

  abstract fun getPluginName(): String

  open fun onMainPause() {}
  open fun onMainResume() {}
  open fun onMainDestroy() {}
  open fun onGodotMainLoopStarted() {}
  open fun onMainActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}
}
