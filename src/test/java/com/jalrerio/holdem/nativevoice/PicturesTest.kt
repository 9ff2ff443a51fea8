/*
 * Exercises the plug-in's picture methods through HostScript: gallery and camera picks that copy
 * into a destination path, avatar picks that pass through the crop activity, and saving a PNG
 * through MediaStore. HostScript's result word answers the pending request, either copying the
 * picture into the camera's output URI or naming it as the gallery result. albumPickStatus then
 * reports pending, ok, cancel or fail. MediaStandIn is registered for the MediaStore authority to
 * receive the saved image.
 */
package com.jalrerio.holdem.nativevoice

import android.content.ContentProvider
import android.content.ContentValues
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import com.jalrerio.holdem.nativevoice.example.HostScript
import androidx.core.content.FileProvider
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Gallery and camera picks, avatar picks with the crop screen, and saving to the gallery.
@RunWith(RobolectricTestRunner::class)
class PicturesTest {
  private val app = RuntimeEnvironment.getApplication()
  private val script = HostScript()
  private val dest = File(app.filesDir, "picks/pick.png")
  /**
   * A picture from the example folder, relative to the working directory.
   */
  private val picture = File("example/avatar.png")

  // FileProvider keeps each authority's roots for the process; every Robolectric test has a new cacheDir.
  @After
  fun forgetFileProviderRoots() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

  @Test
  fun galleryPickCopiesThePictureOrSaysWhyNot() {
    // Called directly because run splits on whitespace and could never pass a blank path.
    assertEquals("bad_path", script.host.call("pickFromGallery", listOf("  ")))
    assertEquals("pickFromGallery $dest -> started", script.run("pickFromGallery $dest"))
    // The status stays pending until the answer arrives.
    assertEquals("albumPickStatus -> pending", script.run("albumPickStatus"))
    script.run("result OK $picture")
    assertEquals("albumPickStatus -> ok", script.run("albumPickStatus"))
    assertArrayEquals(picture.readBytes(), dest.readBytes())
    script.run("pickFromGallery $dest")
    script.run("result CANCELED")
    assertEquals("albumPickStatus -> cancel", script.run("albumPickStatus"))
    script.run("pickFromGallery $dest")
    // OK with no data gives nothing to read, which the plug-in reports as a failure.
    script.run("result OK")
    assertEquals("albumPickStatus -> fail:无法读取图片", script.run("albumPickStatus"))
  }

  @Test
  fun cameraPickAsksPermissionThenCopiesThePhoto() {
    // Without CAMERA granted, the plug-in asks for it and starts nothing.
    assertEquals("pickFromCamera $dest -> need_permission", script.run("pickFromCamera $dest"))
    assertEquals(android.Manifest.permission.CAMERA, shadowOf(script.host).lastRequestedPermission.requestedPermissions[0])
    shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
    assertEquals("pickFromCamera $dest -> started", script.run("pickFromCamera $dest"))
    // Peek leaves the request for the result word below to answer.
    val output = shadowOf(script.host).peekNextStartedActivityForResult().intent
      .getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
    // The camera writes into a FileProvider URI under the package's own authority.
    assertEquals("${app.packageName}.fileprovider", output.authority)
    script.run("result OK $picture")
    assertEquals("albumPickStatus -> ok", script.run("albumPickStatus"))
    assertArrayEquals(picture.readBytes(), dest.readBytes())
    // A capture that wrote nothing leaves the fresh empty camera file, which fails.
    script.run("pickFromCamera $dest")
    script.run("result OK")
    assertEquals("albumPickStatus -> fail:无法读取图片", script.run("albumPickStatus"))
  }

  @Test
  fun avatarPicksOpenTheCropScreenAndTakeItsResult() {
    script.run("pickAvatarFromGallery $dest")
    script.run("result OK $picture")
    // After the gallery answer the plug-in starts the crop activity, which HostScript builds and
    // keeps as screen.
    assertEquals(AvatarCropActivity::class.java, script.screen!!.first.get().javaClass)
    // The status stays pending while the crop screen is open.
    assertEquals("albumPickStatus -> pending", script.run("albumPickStatus"))
    script.run("tap 取消")
    assertEquals("albumPickStatus -> cancel", script.run("albumPickStatus"))
    shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
    script.run("pickAvatarFromCamera $dest")
    script.run("result OK $picture")
    // Using the crop writes a 256-pixel square over dest.
    script.run("tap 使用")
    assertEquals("albumPickStatus -> ok", script.run("albumPickStatus"))
    val saved = BitmapFactory.decodeFile(dest.path)
    assertEquals(listOf(256, 256), listOf(saved.width, saved.height))
  }

  // MediaStore's stand-in: keeps the rows and writes each entry's bytes to a file.
  class MediaStandIn : ContentProvider() {
    /**
     * Rows are keyed by the URI insert returns: the collection URI with rows.size + 1 appended.
     */
    val rows = mutableMapOf<Uri, ContentValues>()
    /**
     * When true, insert returns null, as a failing provider would.
     */
    var refuse = false
    fun file(uri: Uri) = File(context!!.cacheDir, "media-" + uri.lastPathSegment)
    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri? =
      if (refuse) null else Uri.withAppendedPath(uri, "${rows.size + 1}").also { rows[it] = ContentValues(values) }
    override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<out String>?): Int {
      // Merges the new values into the inserted row; an unknown URI makes getValue throw.
      rows.getValue(uri).putAll(values)
      return 1
    }
    /**
     * The bytes for each URI go to a cacheDir file named after its last path segment.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
      ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
    override fun query(u: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, where: String?, args: Array<out String>?) = 0
  }

  @Test
  fun savePngWritesIntoPicturesThroughMediaStore() {
    // Registered under MediaStore's authority, so the plug-in's content resolver calls land here.
    val media = Robolectric.setupContentProvider(MediaStandIn::class.java, MediaStore.AUTHORITY)
    assertEquals("savePngToGallery $picture -> ok", script.run("savePngToGallery $picture"))
    val (uri, row) = media.rows.entries.single()
    assertArrayEquals(picture.readBytes(), media.file(uri).readBytes())
    assertEquals("Pictures/TexasHoldem", row.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
    assertEquals("image/png", row.getAsString(MediaStore.Images.Media.MIME_TYPE))
    assertTrue(row.getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches(Regex("usdt_qr_\\d+\\.png")))
    // IS_PENDING back at 0 shows the plug-in cleared the flag after writing.
    assertEquals(0, row.getAsInteger(MediaStore.Images.Media.IS_PENDING))
    // A missing source file fails with its own answer.
    assertEquals("savePngToGallery nothing.png -> file_not_found", script.run("savePngToGallery nothing.png"))
    media.refuse = true
    assertEquals("savePngToGallery $picture -> insert_failed", script.run("savePngToGallery $picture"))
    // Neither the missing file nor the refused insert added a second row.
    assertFalse(media.rows.size > 1)
  }
}
