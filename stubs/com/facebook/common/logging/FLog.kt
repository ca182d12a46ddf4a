/* Stand-in for React Native's logger: writes to the Android log. */
package com.facebook.common.logging

import android.util.Log

object FLog {
  fun w(tag: String, message: String) {
    Log.w(tag, message)
  }
}
