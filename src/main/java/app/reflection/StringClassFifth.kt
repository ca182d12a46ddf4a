package app.reflection

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Provider for the String type.
 */
internal object StringClassFifth: () -> KType {
  /**
   * Non-null String, so it compares equal to the other plain String providers.
   */
  override fun invoke(): KType = typeOf<String>()
}
