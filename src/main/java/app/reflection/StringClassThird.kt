package app.reflection

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Provider for the String type.
 */
internal object StringClassThird: () -> KType {
  /**
   * Gives a KType equal to StringClass's result; nullability is not marked here.
   */
  override fun invoke(): KType = typeOf<String>()
}
