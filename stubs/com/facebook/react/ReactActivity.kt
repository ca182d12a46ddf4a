/*
 * Stand-in for React Native's activity and its delegate: the activity runs the delegate's
 * component in the application's host and hands its lifecycle and new intents to the host's
 * React context.
 */
package com.facebook.react

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.facebook.react.bridge.ReactApplicationContext

open class u_2(activity: Activity?, private val mainComponentName: String?) {
  open fun getMainComponentName(): String? = mainComponentName
}

open class q_2 : Activity() {
  private lateinit var reactContext: ReactApplicationContext

  protected open fun s0(): u_2 = u_2(this, null)

  /** The default back handling, when JS does not handle back. */
  open fun a() {
    @Suppress("DEPRECATION") super.onBackPressed()
  }

  @Deprecated("Activity.onBackPressed")
  override fun onBackPressed() = a()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    reactContext = (application as w_2).b().run(s0().getMainComponentName())
  }

  override fun onResume() {
    super.onResume()
    reactContext.onHostResume(this)
  }

  override fun onPause() {
    reactContext.onHostPause()
    super.onPause()
  }

  override fun onDestroy() {
    reactContext.onHostDestroy()
    super.onDestroy()
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    reactContext.onNewIntent(intent)
  }
}
