/*
 * Checks a caller-supplied file URI, MIME type and size against a cache directory and the file's
 * own leading bytes, and returns a Source; copyTo then streams that Source into a CopyDestination.
 * copyTo relies on the size recorded by createSource to detect a file whose length has changed
 * since it was checked. It commits the destination only after a complete copy and calls discard on
 * any exception.
 */
package com.calretix.seclinkpeers.background

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.OutputStream
import java.net.URI
import java.net.URISyntaxException

internal object GalleryMediaSources {
  internal data class Source(
    val file: File,
    val mime: String,
    val extension: String,
    val size: Long,
  )

  /**
   * copyTo calls open once, then commit after a full copy, or discard on any exception, including
   * one thrown by open or commit.
   */
  internal interface CopyDestination {
    @Throws(FileNotFoundException::class)
    fun open(): OutputStream
    fun commit()
    fun discard()
  }

  @Throws(IOException::class)
  internal fun copyTo(source: Source, destination: CopyDestination) {
    try {
      var copied = 0L
      source.file.inputStream().use { input ->
        destination.open().use { output ->
          val buffer = ByteArray(64 * 1024)
          while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            copied += read
            // Fails as soon as more bytes arrive than declared, so a file that grew after
            // validation is never copied past its recorded size.
            check(copied <= source.size) { "GALLERY_MISSING_SOURCE" }
            output.write(buffer, 0, read)
          }
          // A short file also fails: for example, declared 1000 bytes but only 900 read throws
          // here, before commit.
          check(copied == source.size) { "GALLERY_MISSING_SOURCE" }
        }
      }
      destination.commit()
    } catch (error: Exception) {
      // A failure in discard is attached as suppressed, so the original error is still the one
      // rethrown.
      try {
        destination.discard()
      } catch (discardError: Exception) {
        error.addSuppressed(discardError)
      }
      throw error
    }
  }

  @Throws(IOException::class, URISyntaxException::class)
  fun createSource(raw: String, mime: String, size: Double, cache: File): Source {
    val extensions = mapOf(
      "image/jpeg" to "jpg",
      "image/png" to "png",
      "image/webp" to "webp",
      "video/mp4" to "mp4",
    )
    val extension = extensions[mime] ?: throw IllegalArgumentException("GALLERY_INVALID_SOURCE")
    // The size must be a whole number greater than zero and at most 8 MiB (8388608 bytes); NaN,
    // infinity and 1.5 are all rejected.
    require(size.isFinite() && size > 0 && size <= 8 * 1024 * 1024 && size == size.toLong().toDouble()) {
      "GALLERY_INVALID_SOURCE"
    }
    require(raw.startsWith("file:///")) { "GALLERY_INVALID_SOURCE" }
    // Rejects control characters, percent escapes and backslashes, so the URI path is taken
    // literally and cannot hide dot segments or separators.
    require(raw.all { character -> character.code >= 32 && character != '%' && character != '\\' }) {
      "GALLERY_INVALID_SOURCE"
    }
    val sourceUri = URI(raw)
    require(sourceUri.scheme == "file" && sourceUri.authority == null && sourceUri.query == null && sourceUri.fragment == null) {
      "GALLERY_INVALID_SOURCE"
    }
    // Reject relative path segments before resolving the file.
    require(sourceUri.path.split('/').none { segment -> segment == "." || segment == ".." }) {
      "GALLERY_INVALID_SOURCE"
    }
    val file = File(sourceUri).canonicalFile
    // The appended separator stops a sibling directory from passing: with cache /data/cache, the
    // file /data/cacheX/a fails this check.
    require(file.path.startsWith(cache.canonicalPath + File.separator)) { "GALLERY_INVALID_SOURCE" }
    require(file.isFile && file.length() == size.toLong()) { "GALLERY_MISSING_SOURCE" }
    // The file's leading bytes must match the signature of the declared MIME type.
    val header = ByteArray(12)
    val headerRead = file.inputStream().use { input -> input.read(header) }
    // Returns null beyond the bytes actually read, so a file shorter than a signature fails the
    // match instead of comparing against unread zeros.
    fun byte(index: Int): Int? = if (headerRead > index) header[index].toInt() and 0xff else null
    fun matches(offset: Int, value: String) = value.indices.all { index -> byte(offset + index) == value[index].code }
    val valid = when (mime) {
      "image/jpeg" -> byte(0) == 0xff && byte(1) == 0xd8 && byte(2) == 0xff
      "image/png" -> byte(0) == 0x89 && matches(1, "PNG") && byte(4) == 0x0d && byte(5) == 0x0a && byte(6) == 0x1a && byte(7) == 0x0a
      "image/webp" -> matches(0, "RIFF") && matches(8, "WEBP")
      "video/mp4" -> matches(4, "ftyp")
      else -> false
    }
    require(valid) { "GALLERY_INVALID_SOURCE" }
    return Source(file, mime, extension, size.toLong())
  }
}
