/*
 * Application entry point that provides the React host through b() and runs start-up hooks in
 * onCreate. The host is built once, on first access, from the package list returned by j_2 plus
 * two added packages. One of these is BackgroundMessagingPackage, which lets JavaScript reach the
 * background messaging module.
 */
package com.calretix.seclinkpeers

import N2.d_2

import O2.f_2

import W4.g_2

import X7.a_2
import X7.h_2

import android.app.Application
import android.content.Context
import android.content.res.Configuration

import com.calretix.seclinkpeers.background.BackgroundMessagingPackage

import com.facebook.react.M
import com.facebook.react.j_2
import com.facebook.react.w_2
import com.facebook.react.z_2

class MainApplication :
    Application(),
    w_2 {
  private val reactHost: z_2 by lazy { createReactHost(this) }

  private fun createReactHost(application: MainApplication): z_2 {
    val appContext = application.applicationContext
    val packages =
        j_2(application)
            .a()
            .apply {
              add(f_2())
              add(BackgroundMessagingPackage())
            }

    return h_2.b(appContext, packages)
  }

  override fun b(): z_2 = reactHost

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    a_2.c(this, newConfig)
  }

  override fun onCreate() {
    super.onCreate()
    g_2.g(d_2(applicationContext))
    val releaseLevel =
        try {
          // "stable".uppercase() gives "STABLE". If r4.d_2 has no constant with that name, valueOf
          // throws and the catch falls back to STABLE.
          r4.d_2.valueOf("stable".uppercase())
        } catch (_: IllegalArgumentException) {
          r4.d_2.STABLE
        }
    com.facebook.react.defaults.a_2.e(releaseLevel)
    M.a(this)
    a_2.b(this)
  }
}
