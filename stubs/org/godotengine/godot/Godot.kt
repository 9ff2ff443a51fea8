// Stand-in for the Godot engine's Android library (its host object), not the engine: it only holds the
// context, activity and render view that the host hands it, which is all this plug-in reads.
package org.godotengine.godot

import android.app.Activity
import android.content.Context

class Godot(val context: Context?) {
  var activity: Activity? = null
  var renderView: GodotRenderView? = null
}
