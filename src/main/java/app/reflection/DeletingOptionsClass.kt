/*
 * Exposes DeletingOptions as a KType through a singleton callable like a no-argument lambda.
 */
package app.reflection

import expo.modules.filesystem.legacy.DeletingOptions
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Provider for the DeletingOptions type.
 */
internal object DeletingOptionsClass: () -> KType {
  override fun invoke(): KType = typeOf<DeletingOptions>()
}
