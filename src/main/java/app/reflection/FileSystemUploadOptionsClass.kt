/*
 * Exposes FileSystemUploadOptions as a KType; the object itself is the function, invoked with no
 * arguments.
 */
package app.reflection

import expo.modules.filesystem.legacy.FileSystemUploadOptions
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Provider for the FileSystemUploadOptions type.
 */
internal object FileSystemUploadOptionsClass: () -> KType {
  override fun invoke(): KType = typeOf<FileSystemUploadOptions>()
}
