package app.reflection

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Provider for the String type.
 */
internal object StringClass: () -> KType {
  /**
   * Non-null String; compares unequal to the String? type from StringNullableType.
   */
  override fun invoke(): KType = typeOf<String>()
}
