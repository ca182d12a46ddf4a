/*
 * Stand-in for React Native's defaults: the new-architecture entry point and the default
 * activity delegate.
 */
package com.facebook.react.defaults

import android.app.Activity
import com.facebook.react.u_2
import r4.d_2

object a_2 {
  /** Whether Fabric is enabled. */
  fun a(): Boolean = true

  /** Sets the release level: the stand-in has no feature flags to set. */
  fun e(releaseLevel: d_2) {}
}

open class b_2(activity: Activity, mainComponentName: String, fabricEnabled: Boolean) :
    u_2(activity, mainComponentName)
