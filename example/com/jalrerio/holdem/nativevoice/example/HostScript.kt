// Drives the example's host under Robolectric as a game script and Android would: one line in,
// one answer out. See README.md for the words it takes.
package com.jalrerio.holdem.nativevoice.example

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity.IntentForResult

class HostScript {
  val controller: ActivityController<GodotHost> = Robolectric.buildActivity(GodotHost::class.java).setup()
  val host: GodotHost get() = controller.get()
  // An activity of this package that the plug-in started for a result, with what it was asked.
  var screen: Pair<ActivityController<Activity>, IntentForResult>? = null

  fun run(line: String): String {
    val words = line.trim().split(Regex("\\s+"))
    val args = words.drop(1)
    val answer = when (words[0]) {
      "pause" -> controller.pause().let { "paused" }
      "resume" -> controller.resume().let { "resumed" }
      "stop" -> controller.stop().let { "stopped" }
      "start" -> controller.start().let { "started" }
      "destroy" -> controller.destroy().let { "destroyed" }
      "wait" -> idle(args[0].toLong()).let { "waited" }
      "result" -> answer(args[0] == "OK", args.getOrNull(1))
      "tap" -> tap(args.joinToString(" "))
      else -> host.call(words[0], args)
    }
    idle(0)
    launchOwnActivity()
    return "$line -> $answer"
  }

  // Lets the main looper run for ms; the short real pauses let worker threads post back first.
  private fun idle(ms: Long) {
    val looper = shadowOf(Looper.getMainLooper())
    Thread.sleep(20)
    looper.idle()
    looper.idleFor(Duration.ofMillis(ms))
    Thread.sleep(20)
    looper.idle()
  }

  // Answers the activity last started for a result, as the gallery or camera app would.
  private fun answer(ok: Boolean, file: String?): String {
    val asked = shadowOf(host).nextStartedActivityForResult ?: return "nothing asked"
    val data = android.content.Intent()
    if (file != null) {
      val output = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)
      if (output != null) {
        host.contentResolver.openOutputStream(output)!!.use { out -> File(file).inputStream().use { it.copyTo(out) } }
      } else {
        data.data = Uri.fromFile(File(file))
      }
    }
    shadowOf(host).receiveResult(asked.intent, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
    return "answered ${asked.requestCode}"
  }

  private fun launchOwnActivity() {
    val asked = shadowOf(host).peekNextStartedActivityForResult() ?: return
    val component = asked.intent.component ?: return
    if (component.packageName != host.packageName) return
    shadowOf(host).nextStartedActivityForResult
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(component.className) as Class<Activity>
    screen = Robolectric.buildActivity(type, asked.intent).setup() to asked
    returnIfFinished()
  }

  private fun returnIfFinished() {
    val (launched, asked) = screen ?: return
    val activity = launched.get()
    if (!activity.isFinishing) return
    screen = null
    shadowOf(host).receiveResult(asked.intent, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
    launched.pause().stop().destroy()
  }

  private fun tap(text: String): String {
    val root = screen?.first?.get()?.window?.decorView ?: return "no screen"
    val view = find(root, text) ?: return "no view showing $text"
    view.performClick()
    returnIfFinished()
    return "tapped"
  }

  private fun find(view: View, text: String): View? = when {
    view is TextView && view.text.toString() == text -> view
    view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
    else -> null
  }
}
