// Stand-in for the Godot engine's render view: it draws nothing and keeps whether it was told to stop.
package org.godotengine.godot

import android.view.SurfaceView

class GodotRenderView(val view: SurfaceView) {
  var stopped = false

  fun onActivityStopped() {
    stopped = true
  }
}
