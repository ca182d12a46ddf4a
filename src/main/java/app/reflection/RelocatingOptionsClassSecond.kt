/*
 * Exposes the same RelocatingOptions KType as RelocatingOptionsClass, from a separate singleton
 * function object.
 */
package app.reflection

import expo.modules.filesystem.legacy.RelocatingOptions
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Provider for the RelocatingOptions type.
 */
internal object RelocatingOptionsClassSecond: () -> KType {
  override fun invoke(): KType = typeOf<RelocatingOptions>()
}
