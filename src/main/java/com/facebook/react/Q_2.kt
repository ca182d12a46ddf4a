/*
 * Wraps a package's eagerly created modules as an Iterable of ModuleHolder. A warning is logged
 * and createNativeModules runs once, before anything is iterated. Each iterator walks that same
 * list from index zero.
 */
package com.facebook.react

import com.facebook.common.logging.FLog
import com.facebook.react.bridge.ModuleHolder
import com.facebook.react.bridge.ReactApplicationContext

internal object Q_2 {
  fun a(
    reactPackage: ReactPackage,
    reactApplicationContext: ReactApplicationContext
  ): Iterable<ModuleHolder> {
    FLog.w(
      "ReactNative",
      "${reactPackage.javaClass.simpleName} is not a LazyReactPackage, falling back to old version.",
    )
    val list = reactPackage.createNativeModules(reactApplicationContext)
    // Wraps each created module in a ModuleHolder lazily while iterating.
    return object : Iterable<ModuleHolder> {
      override fun iterator(): Iterator<ModuleHolder> =
        object : Iterator<ModuleHolder> {
          private var index = 0

          override fun hasNext(): Boolean = index < list.size

          // Each call makes a new holder. Callers must check hasNext, since past the end the list
          // index throws.
          override fun next(): ModuleHolder = ModuleHolder(list[index++])
        }
    }
  }
}
