package app.reflection

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Provider for the nullable String type.
 */
internal object StringNullableType: () -> KType {
  /**
   * The question mark sets isMarkedNullable, so this differs from the plain String type.
   */
  override fun invoke(): KType = typeOf<String?>()
}
