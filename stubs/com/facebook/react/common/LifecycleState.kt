/* Stand-in for React Native's lifecycle state of its host. */
package com.facebook.react.common

enum class LifecycleState {
  BEFORE_CREATE,
  BEFORE_RESUME,
  RESUMED,
}
