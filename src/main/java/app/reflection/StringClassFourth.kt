package app.reflection

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Provider for the String type.
 */
internal object StringClassFourth: () -> KType {
  /**
   * Plain String type; a String? provider would need the question mark.
   */
  override fun invoke(): KType = typeOf<String>()
}
