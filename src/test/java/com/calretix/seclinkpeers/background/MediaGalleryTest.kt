/*
 * Tests gallery export: save copies a file from the app's cache into the shared media store and
 * resolves a saved status, or rejects with a code naming the reason. The helpers write sample
 * files, retry while an earlier export is still running, and read back each stored row's folder,
 * bytes and declared size. The last test drives GalleryMediaSources.copyTo on its own with a
 * destination that records its calls.
 */
package com.calretix.seclinkpeers.background

import android.content.ContentUris
import android.net.Uri
import android.provider.MediaStore
import com.calretix.seclinkpeers.TestApp
import com.calretix.seclinkpeers.TestApp.app
import com.calretix.seclinkpeers.TestApp.rejection
import com.calretix.seclinkpeers.TestPromise
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediaGalleryTest {
  private val module get() = TestApp.module<MediaGalleryModule>("MediaGallery")
  /**
   * 72 bytes in all: eight leading bytes, then 64 counting bytes, so the stored copy can be
   * compared byte for byte.
   */
  private val png = byteArrayOf(0x89.toByte(), 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a) + ByteArray(64) { it.toByte() }
  /**
   * 76 bytes: four, then the eight ASCII bytes, then 64 zeros.
   */
  private val mp4 = byteArrayOf(0, 0, 0, 0x18) + "ftypmp42".toByteArray() + ByteArray(64)

  /**
   * Returns a file URI string, as JS would pass it; by default the file goes in the cache
   * directory.
   */
  private fun cached(name: String, bytes: ByteArray, folder: File = app.cacheDir) =
      Uri.fromFile(File(folder, name).apply { writeBytes(bytes) }).toString()

  /** Saves as JS would, asking again while the previous export is still finishing. */
  private fun save(uri: String, mime: String, size: Int): TestPromise {
    repeat(100) {
      val promise = TestPromise().also { module.save(uri, mime, size + 0.0, it) }.await()
      // Any other outcome ends the retries, and 100 tries 10 ms apart allow about a second.
      if (promise.code != "GALLERY_BUSY") return promise
      Thread.sleep(10)
    }
    throw AssertionError("the gallery stays busy")
  }

  /** Each gallery row's folder, with its bytes and declared size. */
  private fun rows(): Map<String, Pair<ByteArray, Long>> {
    val gallery = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    val columns = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.RELATIVE_PATH)
    return app.contentResolver.query(gallery, columns, null, null, null)!!.use { cursor ->
      generateSequence { if (cursor.moveToNext()) cursor else null }
          .associate {
            val row = ContentUris.withAppendedId(gallery, it.getLong(0))
            // The bytes are read through the row's own content URI, while the size comes from the
            // declared SIZE column.
            it.getString(2) to (app.contentResolver.openInputStream(row)!!.use { it.readBytes() } to it.getLong(1))
          }
    }
  }

  @Test
  fun saveCopiesCachedMediaIntoTheGallery() {
    TestApp.launch()
    val saved = mapOf("status" to "saved")
    assertEquals(saved, save(cached("photo.png", png), "image/png", png.size).value)
    assertEquals(saved, save(cached("clip.mp4", mp4), "video/mp4", mp4.size).value)
    val rows = rows()
    assertArrayEquals(png, rows.getValue("Pictures/SecLink").first)
    assertEquals(png.size.toLong(), rows.getValue("Pictures/SecLink").second)
    assertArrayEquals(mp4, rows.getValue("Movies/SecLink").first)
  }

  @Test
  fun unsafeOrMismatchedSourcesAreRefused() {
    val source = cached("photo.png", png)
    // Before the activity is launched, even a valid source is refused as unavailable.
    assertEquals("GALLERY_UNAVAILABLE", rejection { module.save(source, "image/png", png.size + 0.0, it) })
    TestApp.launch()
    val outside = cached("photo.png", png, app.filesDir)
    // A file outside the cache, a MIME type that does not match the bytes and a GIF type are all
    // invalid. A declared size one byte too large reports a missing source, and none of these
    // leaves a row.
    assertEquals("GALLERY_INVALID_SOURCE", save(outside, "image/png", png.size).code)
    assertEquals("GALLERY_INVALID_SOURCE", save(source, "image/jpeg", png.size).code)
    assertEquals("GALLERY_INVALID_SOURCE", save(source, "image/gif", png.size).code)
    assertEquals("GALLERY_MISSING_SOURCE", save(source, "image/png", png.size + 1).code)
    assertEquals(emptyMap<String, Any>(), rows())
  }

  @Test
  fun oneExportRunsAtATime() {
    TestApp.launch()
    val secondAsked = CountDownLatch(1)
    val first =
        object : TestPromise() {
          override fun resolve(value: Any?) {
            // Holding resolve until the second request has been refused keeps the first export
            // unfinished, so the second finds the gallery busy.
            secondAsked.await()
            super.resolve(value)
          }
        }
    module.save(cached("photo.png", png), "image/png", png.size + 0.0, first)
    assertEquals("GALLERY_BUSY", rejection { module.save(cached("b.png", png), "image/png", png.size + 0.0, it) })
    secondAsked.countDown()
    assertEquals(mapOf("status" to "saved"), first.await().value)
  }

  @Test
  fun aFailedCopyDiscardsItsDestination() {
    val file = File(app.cacheDir, "short.png").apply { writeBytes(png) }
    val calls = mutableListOf<String>()
    val destination =
        object : GalleryMediaSources.CopyDestination {
          override fun open() = ByteArrayOutputStream().also { calls += "open" }

          override fun commit() {
            calls += "commit"
          }

          override fun discard() {
            calls += "discard"
          }
        }
    // The source claims one byte more than the file holds, so the copy comes up short.
    val source = GalleryMediaSources.Source(file, "image/png", "png", png.size + 1L)
    val error = runCatching { GalleryMediaSources.copyTo(source, destination) }.exceptionOrNull()
    assertEquals("GALLERY_MISSING_SOURCE", error?.message)
    assertEquals(listOf("open", "discard"), calls)
    assertFalse(calls.contains("commit"))
  }
}
