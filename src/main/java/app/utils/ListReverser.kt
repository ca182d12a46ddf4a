/*
 * Reverses a list in place via Collections.reverse, mutating its receiver.
 */
package app.utils

import java.util.Collections

internal abstract class ListReverser: ListUtilsBase() {
  companion object {
    @JvmStatic
    fun List<*>.reverse() {
      Collections.reverse(this)
    }
  }
}
