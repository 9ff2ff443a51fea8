// The README's start command: plays the lines of the file named by -Dscript through the host.
package com.jalrerio.holdem.nativevoice.example

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExampleRun {
  @Test
  fun run() {
    val script = HostScript()
    File(System.getProperty("script") ?: "example/table.txt").forEachLine { line ->
      if (line.isNotBlank() && !line.startsWith("#")) println(script.run(line))
    }
  }
}
