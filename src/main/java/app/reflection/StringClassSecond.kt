package app.reflection

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Provider for the String type.
 */
internal object StringClassSecond: () -> KType {
  /**
   * Non-null String, so isMarkedNullable is false and it never equals String?.
   */
  override fun invoke(): KType = typeOf<String>()
}
