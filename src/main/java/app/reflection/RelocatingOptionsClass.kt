/*
 * Exposes RelocatingOptions as a KType through a singleton function object callable with no
 * arguments.
 */
package app.reflection

import expo.modules.filesystem.legacy.RelocatingOptions
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Provider for the RelocatingOptions type.
 */
internal object RelocatingOptionsClass: () -> KType {
  override fun invoke(): KType = typeOf<RelocatingOptions>()
}
