/*
 * Exposes DownloadOptionsLegacy as a KType via a singleton function object, so callers just invoke
 * it.
 */
package app.reflection

import expo.modules.filesystem.legacy.DownloadOptionsLegacy
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Provider for the DownloadOptionsLegacy type.
 */
internal object DownloadOptionsLegacyClass: () -> KType {
  override fun invoke(): KType = typeOf<DownloadOptionsLegacy>()
}
