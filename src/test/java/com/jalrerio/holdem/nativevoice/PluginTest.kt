/*
 * Checks the plug-in's audio side through HostScript. It tests that the host loads the plug-in
 * from the manifest, that a silent flag file tracks the ringer mode and music stream, and that a
 * recording comes back as base64 WAV. It also tests that recording without permission asks for it,
 * and that destroying the host stops the periodic check, the screen-off receiver, the GL thread's
 * requests and the recording.
 */
package com.jalrerio.holdem.nativevoice

import android.content.Intent
import android.media.AudioManager
import android.util.Base64
import com.jalrerio.holdem.nativevoice.example.HostScript
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.godotengine.godot.gl.GLSurfaceView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

// Load, silent switch, microphone and clean-up, through the example's host.
@RunWith(RobolectricTestRunner::class)
class PluginTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * The plug-in writes 1 here when the device is silent and 0 otherwise.
   */
  private val flag = File(app.filesDir, "native_voice/silent")
  private val audio = app.getSystemService(AudioManager::class.java)!!

  @Test
  fun hostLoadsPluginThroughManifestAndItAnswers() {
    val script = HostScript()
    assertEquals("NativeVoice", (script.host.plugins.single() as NativeVoicePlugin).getPluginName())
    // A nonzero music volume with the normal ringer counts as not silent.
    audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
    assertEquals("isDeviceSilent -> false", script.run("isDeviceSilent"))
  }

  @Test
  fun silentFlagFollowsRingerAndMusicStreamEvery400Ms() {
    audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
    // Created after the volume is set, so the flag's first write is 0.
    val script = HostScript()
    assertEquals("0", flag.readText())
    audio.ringerMode = AudioManager.RINGER_MODE_VIBRATE
    // One 400 ms interval of looper time is enough for the check to pick up the ringer change.
    script.run("wait 400")
    assertEquals("1", flag.readText())
    audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
    script.run("wait 400")
    assertEquals("0", flag.readText())
    shadowOf(audio).setIsStreamMute(AudioManager.STREAM_MUSIC, true)
    // isDeviceSilent rewrites the flag at once, without waiting for the next check.
    assertEquals("isDeviceSilent -> true", script.run("isDeviceSilent"))
    assertEquals("1", flag.readText())
    shadowOf(audio).setIsStreamMute(AudioManager.STREAM_MUSIC, false)
    // A volume of 0 counts as silent even when the stream is unmuted.
    audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
    assertEquals("isDeviceSilent -> true", script.run("isDeviceSilent"))
  }

  @Test
  fun recordedSamplesComeBackAsWav() {
    shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
    var left = 1600
    // Hands out 1600 samples of 10000 in all, then reads of zero length.
    val source = object : ShadowAudioRecord.AudioRecordSource {
      override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
        val n = minOf(size, left)
        data.fill(10000, offset, offset + n)
        left -= n
        return n
      }
    }
    ShadowAudioRecord.setSourceProvider { source }
    val script = HostScript()
    // Below 8000 Hz the rate falls back to 16000.
    assertEquals("startRecording 4000 -> true", script.run("startRecording 4000"))
    assertEquals("isRecording -> true", script.run("isRecording"))
    val until = System.currentTimeMillis() + 5000
    // The samples are drained off the test thread, so this waits up to 5 s of real time for the
    // source to empty.
    while (left > 0 && System.currentTimeMillis() < until) Thread.sleep(10)
    Thread.sleep(50)
    assertEquals(0.671f, script.host.call("getPeakLevel", listOf()) as Float, 0.001f)
    val wav = Base64.decode(script.host.call("stopRecordingBase64", listOf()) as String, Base64.DEFAULT)
    val header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
    assertEquals("RIFF", String(wav, 0, 4))
    // The RIFF size is the 36 header bytes after it plus 3200 data bytes, which is 1600 samples ×
    // 2.
    assertEquals(36 + 3200, header.getInt(4))
    assertEquals("WAVEfmt ", String(wav, 8, 8))
    // fmt chunk size 16, format 1 (PCM), one channel.
    assertEquals(listOf(16, 1, 1), listOf(header.getInt(16), header.getShort(20).toInt(), header.getShort(22).toInt()))
    // 16000 Hz and 32000 bytes a second, which is 16000 × 2 bytes for 16-bit mono.
    assertEquals(listOf(16000, 32000), listOf(header.getInt(24), header.getInt(28)))
    assertEquals(listOf(2, 16), listOf(header.getShort(32).toInt(), header.getShort(34).toInt()))
    assertEquals("data", String(wav, 36, 4))
    assertEquals(3200, header.getInt(40))
    // The first sample is the source's 10000, read little-endian after the 44-byte header.
    assertEquals(10000, header.getShort(44).toInt())
    // 1600 samples at 16000 Hz last 100 ms.
    assertEquals("getLastDurationMs -> 100", script.run("getLastDurationMs"))
    assertEquals("getLastSampleRate -> 16000", script.run("getLastSampleRate"))
    assertEquals("isRecording -> false", script.run("isRecording"))
  }

  @Test
  fun recordingWithoutPermissionAnswersFalseAndAsks() {
    val script = HostScript()
    // Without RECORD_AUDIO the call fails at once and requests just that permission.
    assertEquals("startRecording 16000 -> false", script.run("startRecording 16000"))
    assertEquals(listOf(android.Manifest.permission.RECORD_AUDIO),
      shadowOf(script.host).lastRequestedPermission.requestedPermissions.toList())
  }

  @Test
  fun destroyEndsTickScreenWatchGameLoopAndRecording() {
    shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
    val script = HostScript()
    val view = script.host.godot.renderView!!.view as GLSurfaceView
    assertEquals("startRecording 16000 -> true", script.run("startRecording 16000"))
    script.run("pause")
    script.run("stop")
    script.run("destroy")
    // Deleted so that any later tick would show by writing the file again.
    flag.delete()
    // The call count is taken after destroy and must not grow during the wait.
    val told = glThread(view).told.size
    script.run("wait 1000")
    assertFalse(flag.exists())
    assertEquals(told, glThread(view).told.size)
    // The screen-off receiver has been unregistered.
    assertTrue(shadowOf(app).registeredReceivers.none { it.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF) })
    assertEquals("isRecording -> false", script.run("isRecording"))
  }
}

/**
 * Reads GLSurfaceView's private GL thread by reflection, so the tests can check the calls it
 * received.
 */
fun glThread(view: GLSurfaceView) =
  GLSurfaceView::class.java.getDeclaredField("mGLThread").apply { isAccessible = true }.get(view) as GLSurfaceView.GLThread
