/*
 * Hosts the React screen named "main" and adjusts its lifecycle. onCreate sets a theme and then
 * calls the superclass with null, so no saved instance state is restored. The back handler a() may
 * keep the task alive instead of finishing it.
 */
package com.calretix.seclinkpeers

import N2.b_2

import X7.o_2

import android.os.Build
import android.os.Bundle

import com.facebook.react.q_2
import com.facebook.react.u_2

class MainActivity : q_2() {
  // On Android 11 and lower, back sends the task to the background instead of finishing it.
  override fun a() {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      // moveTaskToBack(false) returns false when this activity is not the root of its task, and
      // then normal finishing behaviour applies.
      if (!moveTaskToBack(false)) {
        super.a()
      }
      return
    }

    super.a()
  }

  override fun s0(): u_2 =
      o_2(
          this,
          true,
          object :
              com.facebook.react.defaults.b_2(
                  this,
                  getMainComponentName(),
                  com.facebook.react.defaults.a_2.a(),
              ) {},
      )

  override fun onCreate(savedInstanceState: Bundle?) {
    setTheme(b_2.a)
    super.onCreate(null)
  }

  protected fun getMainComponentName(): String = "main"
}
