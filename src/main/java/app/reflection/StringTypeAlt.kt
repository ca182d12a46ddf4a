package app.reflection

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Provider for the nullable String type.
 */
internal object StringTypeAlt: () -> KType {
  /**
   * Gives a KType equal to StringNullableType's, since both describe String? with nullability
   * marked.
   */
  override fun invoke(): KType = typeOf<String?>()
}
