/*
 * Exports a media file to the shared gallery when React Native asks. `save` turns down the request
 * unless the app is in the foreground and no other export is running. It then does the work on one
 * background thread. That thread builds a source through GalleryMediaSources, checks the legacy
 * storage permission, and copies into a MediaStore row that `destination` inserts. The `busy` flag
 * allows only one export at a time and is cleared on every exit path. PendingMediaOutput is the
 * CopyDestination handed to `copyTo`: it opens the row for writing, deletes it, or finalises its
 * size and pending state.
 */
package com.calretix.seclinkpeers.background

import android.Manifest
import android.content.ContentResolver
import android.content.ContentValues
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.common.LifecycleState
import java.io.File
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class MediaGalleryModule(
    private val context: ReactApplicationContext,
) : ReactContextBaseJavaModule(context) {
    /**
     * A single thread means exports queued here run one after another, never concurrently.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * True from the moment a save is accepted until its task ends or fails to be scheduled. A
     * second call made in that window is rejected with GALLERY_BUSY.
     */
    private val busy = AtomicBoolean(false)

    override fun getName(): String = "MediaGallery"

    override fun invalidate() {
        // shutdown stops the executor from taking new tasks, but a task already queued still runs.
        executor.shutdown()
        super.invalidate()
    }

    @ReactMethod
    fun save(uri: String, mime: String, size: Double, promise: Promise) {
        // Exports are accepted only while the React context is RESUMED, so a backgrounded app gets
        // GALLERY_UNAVAILABLE.
        if (context.lifecycleState != LifecycleState.RESUMED) {
            promise.reject("GALLERY_UNAVAILABLE", "Open the application before saving media.")
            return
        }
        if (!busy.compareAndSet(false, true)) {
            promise.reject("GALLERY_BUSY", "An export is already in progress.")
            return
        }
        try {
            executor.execute {
                try {
                    // Any exception from here on, including the check failures in destination, is
                    // caught below and becomes a rejection.
                    val source = GalleryMediaSources.createSource(uri, mime, size, context.cacheDir)
                    if (
                        Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
                        context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    ) {
                        promise.reject(
                            "GALLERY_PERMISSION_DENIED",
                            "Storage permission is required on this Android version.",
                        )
                        return@execute
                    }
                    GalleryMediaSources.copyTo(source, destination(source))
                    promise.resolve(Arguments.createMap().apply { putString("status", "saved") })
                } catch (error: Exception) {
                    // Only the two exact source codes pass through unchanged. For example, a
                    // message of GALLERY_MISSING_SOURCE is kept, while an IOException with any
                    // other text becomes GALLERY_SAVE_FAILED.
                    val code = error.message?.takeIf {
                        it == "GALLERY_INVALID_SOURCE" || it == "GALLERY_MISSING_SOURCE"
                    } ?: "GALLERY_SAVE_FAILED"
                    promise.reject(code, code)
                } finally {
                    // Runs on success, on rejection and on the permission early return alike, so
                    // the module never stays busy.
                    busy.set(false)
                }
            }
        } catch (_: Exception) {
            // Reached when execute itself throws, for example after invalidate has shut the
            // executor down, so no task will clear the flag.
            busy.set(false)
            promise.reject("GALLERY_UNAVAILABLE", "The media exporter is unavailable.")
        }
    }

    private fun destination(source: GalleryMediaSources.Source):
        GalleryMediaSources.CopyDestination {
        val resolver = context.contentResolver
        // Only mime types starting with "video/" go to Movies and the video collection. Everything
        // else, such as "image/png", goes to Pictures and the image collection.
        val isVideo = source.mime.startsWith("video/")
        val collection = if (isVideo) {
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        } else {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }
        val directory = if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES
        // The random UUID keeps names unique, for example SecLink-<uuid>.mp4 when the source
        // extension is mp4.
        val displayName = "SecLink-${UUID.randomUUID()}.${source.extension}"
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, source.mime)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The entry stays pending until commit() clears the flag.
                put(MediaStore.MediaColumns.RELATIVE_PATH, "$directory/SecLink")
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            } else {
                @Suppress("DEPRECATION")
                val folder = File(Environment.getExternalStoragePublicDirectory(directory), "SecLink")
                // Throws IllegalStateException when the SecLink folder is missing and cannot be
                // created, which save reports as GALLERY_SAVE_FAILED.
                check(folder.isDirectory || folder.mkdirs())
                @Suppress("DEPRECATION")
                put(MediaStore.MediaColumns.DATA, File(folder, displayName).absolutePath)
            }
        }
        // A null insert result throws here, so no PendingMediaOutput is ever built without a row.
        val uri = checkNotNull(resolver.insert(collection, values))
        return PendingMediaOutput(resolver, uri, source)
    }

    private class PendingMediaOutput(
        private val resolver: ContentResolver,
        private val uri: Uri,
        private val source: GalleryMediaSources.Source,
    ) : GalleryMediaSources.CopyDestination {
        /**
         * Mode "w" opens the inserted row for writing, and a null stream throws instead of
         * returning.
         */
        override fun open(): OutputStream =
            checkNotNull(resolver.openOutputStream(uri, "w"))

        override fun discard() {
            // The delete must remove exactly one row, or IllegalStateException is thrown.
            check(resolver.delete(uri, null, null) == 1)
        }

        override fun commit() {
            val values = ContentValues().apply {
                // The recorded size is the size declared by the source, not a byte count taken
                // from the stream.
                put(MediaStore.MediaColumns.SIZE, source.size)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.MediaColumns.IS_PENDING, 0)
                }
            }
            // The update must affect exactly one row, or the commit throws.
            check(resolver.update(uri, values, null, null) == 1)
        }
    }
}
