/*
 * Bridges Android device features to a Godot game: microphone capture returned as Base64 WAV, a
 * polled silent-mode flag written to a file, toggling of a keep-alive foreground service, image
 * picking from gallery or camera with optional crop, and saving a PNG into the shared gallery.
 * Recording runs on a worker thread that appends PCM to a shared buffer, and stopRecordingBase64
 * ends that thread and wraps the buffer in a WAV header. A pick sets pickState to "pending" and
 * launches an activity. onMainActivityResult copies the image to the destination, may chain a
 * crop, and sets the final state, which Godot reads back by polling albumPickStatus. Keep-alive
 * only reacts to pause, resume and screen-off after armKeepAlive or startKeepAlive has set
 * keepAliveArmed.
 */
package com.jalrerio.holdem.nativevoice

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.MediaScannerConnection
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.math.abs
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.UsedByGodot

class NativeVoicePlugin(godot: Godot) : GodotPlugin(godot) {

	/**
	 * Request codes route activity results in onMainActivityResult, so they must stay distinct
	 * from each other.
	 */
	companion object {
		private const val REQ_GALLERY = 4722
		private const val REQ_CAMERA = 4723
		private const val REQ_WRITE = 4721
		private const val REQ_CAMERA_PERM = 4724
		private const val REQ_CROP = 4725
	}

	override fun getPluginName(): String = "NativeVoice"

	// While keep-alive is armed, the foreground service runs whenever the app is in the background.
	override fun onMainPause() {
		if (!keepAliveArmed) return
		val ctx = activity?.applicationContext ?: return
		try {
			TableKeepAliveService.start(ctx)
		} catch (e: Exception) {
			Log.e("NativeVoice", "keep-alive start failed", e)
		}
	}

	override fun onMainResume() {
		if (!keepAliveArmed) return
		val ctx = activity?.applicationContext ?: return
		try {
			TableKeepAliveService.stop(ctx)
		} catch (_: Exception) {
		}
	}

	private var gameLoop: AndroidGameLoop? = null

	/**
	 * Removing the tick before posting keeps repeated main-loop starts from running two 400 ms
	 * polling chains; the game loop is created once and receives the activity lazily through the
	 * lambda.
	 */
	override fun onGodotMainLoopStarted() {
		silentHandler.removeCallbacks(silentTick)
		silentHandler.post(silentTick)
		watchScreenOff()
		if (gameLoop == null) {
			gameLoop = AndroidGameLoop(godot) { activity }
			gameLoop?.attach()
		}
	}

	/**
	 * releaseMic runs first so the capture thread and AudioRecord are stopped. The receiver field
	 * is cleared before unregistering, so a repeated destroy does not unregister twice.
	 */
	override fun onMainDestroy() {
		releaseMic()
		gameLoop?.detach()
		gameLoop = null
		silentHandler.removeCallbacks(silentTick)
		val ctx = context
		val receiver = screenReceiver
		screenReceiver = null
		if (ctx != null && receiver != null) {
			try {
				ctx.unregisterReceiver(receiver)
			} catch (_: Exception) {
			}
		}
	}

	/**
	 * Volatile because the flag is set from Godot-called methods and read in lifecycle callbacks
	 * and the screen-off receiver.
	 */
	@Volatile
	private var keepAliveArmed = false

	private var recorder: AudioRecord? = null
	private var recordThread: Thread? = null
	/**
	 * Shared with the capture thread as its loop condition; getAndSet in stopRecordingBase64 lets
	 * one caller perform teardown.
	 */
	private val recording = AtomicBoolean(false)
	/**
	 * Written by the capture thread and drained by stopRecordingBase64, always under
	 * synchronized(pcm).
	 */
	private val pcm = ByteArrayOutputStream()
	private var recordRate = 16000
	/**
	 * recordRate is the rate of the capture in progress; lastRate is copied from it only when a
	 * capture is finalised.
	 */
	private var lastRate = 16000
	/**
	 * Written by the capture thread without locking and read by getPeakLevel.
	 */
	private var peak = 0f
	private var lastMs = 0
	/**
	 * Holds the last finished WAV so a stop call made when nothing is recording can return it
	 * again.
	 */
	@Volatile private var lastWavBytes = ByteArray(0)

	private val silentHandler = Handler(Looper.getMainLooper())
	/**
	 * Each run calls refreshSilentFlag, which reposts this runnable, forming a loop on the main
	 * looper until onMainDestroy removes it.
	 */
	private val silentTick = object : Runnable {
		override fun run() { refreshSilentFlag() }
	}

	private fun refreshSilentFlag() {
		val ctx = context ?: activity
		if (ctx != null) {
			writeSilentFlag(ctx, readDeviceSilent(ctx))
		}
		// The next tick is posted even when no context exists, so polling resumes once one
		// appears.
		silentHandler.postDelayed(silentTick, 400L)
	}

	private var screenReceiver: BroadcastReceiver? = null

	/**
	 * Idempotent through the screenReceiver check. screenReceiver is set only after a successful
	 * registration, so a failed one is retried on the next main-loop start.
	 */
	private fun watchScreenOff() {
		if (screenReceiver != null) return
		val ctx = context ?: return
		val receiver = object : BroadcastReceiver() {
			override fun onReceive(c: Context?, intent: Intent?) {
				if (intent?.action != Intent.ACTION_SCREEN_OFF) return
				// Rendering is paused on every screen-off; the service starts only when keep-alive
				// is armed.
				pauseRendering()
				if (!keepAliveArmed) return
				val app = c?.applicationContext ?: context ?: return
				try {
					TableKeepAliveService.start(app)
				} catch (e: Exception) {
					Log.e("NativeVoice", "screen-off keep-alive failed", e)
				}
			}
		}
		val filter = IntentFilter(Intent.ACTION_SCREEN_OFF)
		try {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
				// Android 13 and later require an explicit export flag when registering a receiver
				// at runtime.
				ctx.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
			} else {
				ctx.registerReceiver(receiver, filter)
			}
			screenReceiver = receiver
		} catch (e: Exception) {
			Log.w("NativeVoice", "screen watch failed", e)
		}
	}

	private fun pauseRendering() {
		try {
			// Nothing happens when renderView is null.
			godot.renderView?.onActivityStopped()
		} catch (e: Exception) {
			Log.w("NativeVoice", "pause render failed", e)
		}
	}

	@UsedByGodot
	fun armKeepAlive() {
		// Only arms the flag; the service starts later on pause or screen-off.
		keepAliveArmed = true
	}

	@UsedByGodot
	fun startKeepAlive() {
		keepAliveArmed = true
		val ctx = activity?.applicationContext ?: return
		try {
			TableKeepAliveService.start(ctx)
		} catch (e: Exception) {
			Log.e("NativeVoice", "keep-alive start failed", e)
		}
	}

	@UsedByGodot
	fun stopKeepAlive() {
		// Clearing the flag first keeps a later onMainPause from restarting the service.
		keepAliveArmed = false
		gameLoop?.scheduleForeground()
		val ctx = activity?.applicationContext ?: return
		try {
			TableKeepAliveService.stop(ctx)
		} catch (e: Exception) {
		}
	}

	/**
	 * Pick state moves from idle to pending in beginPick, then to ok, cancel or fail.
	 * albumPickStatus reports it.
	 */
	@Volatile private var pickState = "idle"
	@Volatile private var pickError = ""
	@Volatile private var pickNeedCrop = false
	@Volatile private var pickDest = ""

	override fun onMainActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		when (requestCode) {
			REQ_CROP -> {
				// The crop counts as done only with RESULT_OK and a non-empty destination file;
				// anything else reports cancel.
				pickState = if (resultCode == Activity.RESULT_OK && File(pickDest).exists() && File(pickDest).length() > 0L) {
					"ok"
				} else {
					"cancel"
				}
				return
			}
			// Gallery and camera results fall through to the copy below; all other request codes
			// are ignored.
			REQ_GALLERY, REQ_CAMERA -> { }
			else -> return
		}
		if (resultCode != Activity.RESULT_OK) {
			pickState = "cancel"
			return
		}
		val dest = File(pickDest)
		// The camera writes to a fixed cache file, while the gallery returns a content URI in
		// data.
		val ok = if (requestCode == REQ_CAMERA) copyCameraToDest(dest) else copyPickToDest(data, dest)
		if (!ok) {
			pickError = "无法读取图片"
			pickState = "fail"
			return
		}
		// For avatar picks the copied file becomes the crop source, and the state stays pending
		// until REQ_CROP returns.
		if (pickNeedCrop) {
			startCrop(dest)
		} else {
			pickState = "ok"
		}
	}

	@UsedByGodot
	fun isDeviceSilent(): Boolean {
		// Returns false when no context is available; otherwise it also refreshes the flag file.
		val ctx = context ?: activity ?: return false
		val silent = readDeviceSilent(ctx)
		writeSilentFlag(ctx, silent)
		return silent
	}

	/**
	 * Silent when the ringer is silent or on vibrate, when media volume is zero, or when the media
	 * stream is muted. For example, a normal ringer with media volume 0 returns true. A failing
	 * isStreamMute is treated as not muted.
	 */
	private fun readDeviceSilent(ctx: Context): Boolean {
		val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return false
		when (am.ringerMode) {
			AudioManager.RINGER_MODE_SILENT,
			AudioManager.RINGER_MODE_VIBRATE -> return true
		}
		val vol = am.getStreamVolume(AudioManager.STREAM_MUSIC)
		if (vol <= 0) return true
		return try {
			am.isStreamMute(AudioManager.STREAM_MUSIC)
		} catch (_: Exception) {
			false
		}
	}

	/**
	 * Writes "1" or "0" to filesDir/native_voice/silent. It skips the write when the content
	 * already matches, so the 400 ms poll does not rewrite the file unchanged. All errors are
	 * swallowed.
	 */
	private fun writeSilentFlag(ctx: Context, silent: Boolean) {
		try {
			val dir = File(ctx.filesDir, "native_voice")
			if (!dir.exists() && !dir.mkdirs()) return
			val flag = File(dir, "silent")
			val text = if (silent) "1" else "0"
			if (flag.isFile && flag.readText() == text) return
			flag.writeText(text)
		} catch (_: Exception) {
		}
	}

	@UsedByGodot
	fun requestPermission() {
		val act = activity ?: return
		val hasMic = ContextCompat.checkSelfPermission(act, Manifest.permission.RECORD_AUDIO) ==
			PackageManager.PERMISSION_GRANTED
		if (hasMic) return
		// Request code 7191 is used only here.
		act.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 7191)
	}

	@UsedByGodot
	fun startRecording(rate: Int): Boolean {
		// Calling again while recording is a no-op that reports success.
		if (recording.get()) return true
		val act = activity ?: return false
		val granted = ContextCompat.checkSelfPermission(act, Manifest.permission.RECORD_AUDIO) ==
			PackageManager.PERMISSION_GRANTED
		// Without permission it asks for it and returns false, so the caller has to call again
		// after the grant.
		if (!granted) {
			requestPermission()
			return false
		}
		// Rates below 8000 fall back to 16000.
		recordRate = if (rate >= 8000) rate else 16000
		val minBuf = AudioRecord.getMinBufferSize(
			recordRate,
			AudioFormat.CHANNEL_IN_MONO,
			AudioFormat.ENCODING_PCM_16BIT
		)
		if (minBuf <= 0) return false
		// bufSize is used as a sample count for the read array. At 16000 Hz, recordRate/5 is 3200
		// samples (200 ms), and the AudioRecord buffer gets bufSize*2 = 6400 bytes.
		val bufSize = maxOf(minBuf, recordRate / 5)
		// VOICE_COMMUNICATION is tried first and MIC only if that constructor throws; a record
		// that constructs but fails to initialise is released without a MIC retry.
		val rec = try {
			AudioRecord(
				MediaRecorder.AudioSource.VOICE_COMMUNICATION,
				recordRate,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT,
				bufSize * 2
			)
		} catch (e: Exception) {
			try {
				AudioRecord(
					MediaRecorder.AudioSource.MIC,
					recordRate,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT,
					bufSize * 2
				)
			} catch (e2: Exception) {
				null
			}
		} ?: return false
		if (rec.state != AudioRecord.STATE_INITIALIZED) {
			rec.release()
			return false
		}
		// State is reset before the flag is raised and the thread starts, so a new capture never
		// mixes with old samples or an old cached WAV.
		pcm.reset()
		peak = 0f
		lastWavBytes = ByteArray(0)
		recorder = rec
		recording.set(true)
		rec.startRecording()
		// Each batch is stored as 16-bit little-endian PCM. The peak is amplified by 2.2 and
		// capped at 1: a sample of 8192 gives 0.55, and 16384 gives 1.1, which is capped to 1.
		recordThread = thread(name = "NativeVoiceRec", isDaemon = true) {
			val buf = ShortArray(bufSize)
			while (recording.get()) {
				val n = rec.read(buf, 0, bufSize)
				if (n > 0) {
					var local = 0
					val bytes = ByteArray(n * 2)
					for (i in 0 until n) {
						val s = buf[i]
						local = maxOf(local, abs(s.toInt()))
						bytes[i * 2] = (s.toInt() and 0xff).toByte()
						bytes[i * 2 + 1] = ((s.toInt() shr 8) and 0xff).toByte()
					}
					synchronized(pcm) { pcm.write(bytes) }
					peak = minOf(1f, local / 32768f * 2.2f)
				}
			}
		}
		return true
	}

	@UsedByGodot
	fun stopRecordingBase64(): String {
		// When nothing was recording and no WAV is cached, the code below still runs and returns a
		// header-only WAV built from the empty buffer.
		val wasRecording = recording.getAndSet(false)
		if (!wasRecording && lastWavBytes.isNotEmpty()) {
			return Base64.encodeToString(lastWavBytes, Base64.NO_WRAP)
		}
		try {
			// Stopping first lets the thread's blocking read return. The join of up to 1.5 s gives
			// the thread time to leave its loop before the record is released.
			recorder?.stop()
		} catch (_: Exception) {
		}
		try {
			recordThread?.join(1500)
		} catch (_: Exception) {
		}
		recordThread = null
		try {
			recorder?.release()
		} catch (_: Exception) {
		}
		recorder = null
		val pcmBytes = synchronized(pcm) {
			val b = pcm.toByteArray()
			pcm.reset()
			b
		}
		lastRate = recordRate
		val samples = pcmBytes.size / 2
		// Duration comes from the 2-byte samples: 32000 bytes at 16000 Hz is 16000 samples, which
		// is 1000 ms.
		lastMs = if (recordRate > 0) ((samples * 1000L) / recordRate).toInt() else 0
		lastWavBytes = wrapWav(pcmBytes, recordRate)
		peak = 0f
		return Base64.encodeToString(lastWavBytes, Base64.NO_WRAP)
	}

	@UsedByGodot
	fun isRecording(): Boolean = recording.get()

	@UsedByGodot
	fun getPeakLevel(): Float = peak

	@UsedByGodot
	fun getLastDurationMs(): Int = lastMs

	@UsedByGodot
	fun getLastSampleRate(): Int = lastRate

	@UsedByGodot
	fun releaseMic() {
		// Acts only while recording and discards the returned WAV, which stays cached in
		// lastWavBytes.
		if (recording.get()) stopRecordingBase64()
	}

	@UsedByGodot
	fun pickFromGallery(destPath: String): String = startPick(destPath, useCamera = false, crop = false)

	@UsedByGodot
	fun pickAvatarFromGallery(destPath: String): String = startPick(destPath, useCamera = false, crop = true)

	@UsedByGodot
	fun pickFromCamera(destPath: String): String = startPick(destPath, useCamera = true, crop = false)

	@UsedByGodot
	fun pickAvatarFromCamera(destPath: String): String = startPick(destPath, useCamera = true, crop = true)

	/**
	 * Returns a status string: no_activity, bad_path, need_permission, fail or started. The final
	 * outcome arrives later through pickState.
	 */
	private fun startPick(destPath: String, useCamera: Boolean, crop: Boolean): String {
		val act = activity ?: return "no_activity"
		val dest = destPath.trim()
		if (dest.isEmpty()) return "bad_path"
		beginPick(dest, crop)
		if (useCamera) {
			if (ContextCompat.checkSelfPermission(act, Manifest.permission.CAMERA) !=
				PackageManager.PERMISSION_GRANTED
			) {
				act.requestPermissions(arrayOf(Manifest.permission.CAMERA), REQ_CAMERA_PERM)
				return "need_permission"
			}
			// The capture file is recreated empty each time, so copyCameraToDest can recognise a
			// capture by a non-zero length.
			val cameraFile = File(act.cacheDir, "nativevoice_camera.jpg")
			cameraFile.parentFile?.mkdirs()
			if (cameraFile.exists()) cameraFile.delete()
			cameraFile.createNewFile()
			val uri = try {
				// The authority packageName + ".fileprovider" must match a FileProvider declared
				// for this app.
				FileProvider.getUriForFile(
					act,
					act.packageName + ".fileprovider",
					cameraFile
				)
			} catch (e: Exception) {
				pickError = e.message ?: "无法创建拍照文件"
				pickState = "fail"
				return "fail"
			}
			val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
				putExtra(MediaStore.EXTRA_OUTPUT, uri)
				addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
			}
			try {
				// The launch is posted to the UI thread, and its result comes back through
				// onMainActivityResult with REQ_CAMERA.
				act.runOnUiThread { act.startActivityForResult(intent, REQ_CAMERA) }
			} catch (e: Exception) {
				pickError = e.message ?: "无法打开相机"
				pickState = "fail"
				return "fail"
			}
			return "started"
		} else {
			val intent = galleryIntent()
			try {
				act.runOnUiThread { act.startActivityForResult(intent, REQ_GALLERY) }
			} catch (e: Exception) {
				pickError = e.message ?: "无法打开相册"
				pickState = "fail"
				return "fail"
			}
			return "started"
		}
	}

	@UsedByGodot
	fun albumPickStatus(): String {
		// A failure with a message is reported as "fail:" followed by the message.
		return if (pickState == "fail" && pickError.isNotEmpty()) "fail:$pickError" else pickState
	}

	@UsedByGodot
	fun savePngToGallery(path: String): String {
		val act = activity ?: return "no_activity"
		val src = File(path)
		if (!src.exists() || !src.isFile) return "file_not_found"
		// Below Android Q, writing to shared storage needs WRITE_EXTERNAL_STORAGE. The method
		// returns need_permission and has to be called again after the grant.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q &&
			ContextCompat.checkSelfPermission(act, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED
		) {
			act.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQ_WRITE)
			return "need_permission"
		}
		val name = "usdt_qr_${System.currentTimeMillis()}.png"
		try {
			val values = ContentValues().apply {
				put(MediaStore.Images.Media.DISPLAY_NAME, name)
				put(MediaStore.Images.Media.MIME_TYPE, "image/png")
				// On Q and later, IS_PENDING hides the entry while it is being written, and it is
				// cleared to 0 after the copy to publish it.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
					put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/TexasHoldem")
					put(MediaStore.Images.Media.IS_PENDING, 1)
				}
			}
			val resolver = act.contentResolver
			val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
				?: return "insert_failed"
			resolver.openOutputStream(uri)?.use { out ->
				FileInputStream(src).use { input -> input.copyTo(out) }
			} ?: return "write_failed"
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
				values.clear()
				values.put(MediaStore.Images.Media.IS_PENDING, 0)
				resolver.update(uri, values, null, null)
			} else {
				// On older versions a media scan of the file name under the public Pictures
				// directory is requested instead.
				val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
				MediaScannerConnection.scanFile(act, arrayOf(File(dir, name).absolutePath), arrayOf("image/png"), null)
			}
			return "ok"
		} catch (e: Exception) {
			// The exception message itself becomes the returned status.
			return e.message ?: "save_failed"
		}
	}

	private fun beginPick(dest: String, crop: Boolean) {
		pickDest = dest
		pickNeedCrop = crop
		pickError = ""
		pickState = "pending"
		// The parent folder is created up front so both the copy and the crop can write to the
		// destination.
		File(dest).parentFile?.mkdirs()
	}

	private fun startCrop(src: File) {
		val act = activity
		if (act == null) {
			pickError = "无法打开裁剪"
			pickState = "fail"
			return
		}
		// The source and destination are the same path here, because the copied file is passed as
		// src and pickDest as the destination.
		val intent = Intent(act, AvatarCropActivity::class.java).apply {
			putExtra(AvatarCropActivity.EXTRA_SRC, src.absolutePath)
			putExtra(AvatarCropActivity.EXTRA_DEST, pickDest)
		}
		try {
			act.startActivityForResult(intent, REQ_CROP)
		} catch (e: Exception) {
			pickError = e.message ?: "无法打开裁剪"
			pickState = "fail"
		}
	}

	private fun galleryIntent(): Intent {
		val act = activity
		val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).apply {
			setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
			putExtra(Intent.EXTRA_LOCAL_ONLY, true)
		}
		// ACTION_PICK on the images collection is preferred when some app handles it. Otherwise
		// the Android 13 photo picker is used, and failing both, the unresolved ACTION_PICK intent
		// is returned.
		if (act != null && intent.resolveActivity(act.packageManager) != null) {
			return intent
		}
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
			val picker = Intent(MediaStore.ACTION_PICK_IMAGES).apply { type = "image/*" }
			if (act != null && picker.resolveActivity(act.packageManager) != null) {
				return picker
			}
		}
		return intent
	}

	private fun copyCameraToDest(dest: File): Boolean {
		val act = activity ?: return false
		val cameraFile = File(act.cacheDir, "nativevoice_camera.jpg")
		// A missing or empty capture file means the camera produced nothing, so the copy fails.
		if (!cameraFile.exists() || cameraFile.length() <= 0L) return false
		return try {
			dest.parentFile?.mkdirs()
			FileInputStream(cameraFile).use { input ->
				FileOutputStream(dest).use { output -> input.copyTo(output) }
			}
			dest.exists() && dest.length() > 0L
		} catch (e: Exception) {
			false
		}
	}

	private fun copyPickToDest(data: Intent?, dest: File): Boolean {
		val act = activity ?: return false
		val uri = pickUri(data) ?: return false
		return try {
			dest.parentFile?.mkdirs()
			// A null stream from the resolver counts as failure.
			act.contentResolver.openInputStream(uri)?.use { input ->
				FileOutputStream(dest).use { out -> input.copyTo(out) }
			} ?: return false
			dest.exists() && dest.length() > 0L
		} catch (e: Exception) {
			false
		}
	}

	private fun pickUri(data: Intent?): android.net.Uri? {
		if (data == null) return null
		// A single-item result comes back in data; otherwise the first clip item is used.
		data.data?.let { return it }
		val clip = data.clipData
		if (clip != null && clip.itemCount > 0) return clip.getItemAt(0).uri
		return null
	}

	/**
	 * Builds a 44-byte PCM WAV header. The RIFF size is 36 plus the data length, the fmt chunk is
	 * 16 bytes with format 1, and the block align is 2. At 16000 Hz the byteRate is 32000.
	 */
	private fun wrapWav(pcmData: ByteArray, sampleRate: Int): ByteArray {
		val channels = 1
		val bits = 16
		val byteRate = sampleRate * channels * bits / 8
		val out = ByteArrayOutputStream(44 + pcmData.size)
		val d = DataOutputStream(out)
		d.writeBytes("RIFF")
		writeIntLE(d, 36 + pcmData.size)
		d.writeBytes("WAVE")
		d.writeBytes("fmt ")
		writeIntLE(d, 16)
		writeShortLE(d, 1)
		writeShortLE(d, channels.toShort())
		writeIntLE(d, sampleRate)
		writeIntLE(d, byteRate)
		writeShortLE(d, (channels * bits / 8).toShort())
		writeShortLE(d, bits.toShort())
		d.writeBytes("data")
		writeIntLE(d, pcmData.size)
		d.write(pcmData)
		d.flush()
		return out.toByteArray()
	}

	/**
	 * DataOutputStream writes integers big-endian, so the WAV fields are built through a
	 * little-endian ByteBuffer.
	 */
	private fun writeIntLE(d: DataOutputStream, v: Int) {
		d.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array())
	}

	private fun writeShortLE(d: DataOutputStream, v: Short) {
		d.write(ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(v).array())
	}
}
