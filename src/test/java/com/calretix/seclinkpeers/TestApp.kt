package com.calretix.seclinkpeers

import android.app.Activity
import android.os.Looper
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.w_2
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/** Starts the app as a phone would, and stands in for JS: it reaches modules and hands in promises. */
object TestApp {
  val app get() = RuntimeEnvironment.getApplication()

  @Suppress("UNCHECKED_CAST")
  fun launch(): ActivityController<Activity> {
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val type = Class.forName(intent.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(type, intent).setup()
  }

  val host get() = (app as w_2).b()

  @Suppress("UNCHECKED_CAST")
  fun <T : NativeModule> module(name: String): T = host.start().getNativeModule(name) as T

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** The JS events emitted so far, as "name payload". */
  fun events() = ShadowLog.getLogsForTag("RCTDeviceEventEmitter").map { it.msg }
}

class TestPromise : Promise {
  private val latch = CountDownLatch(1)
  var value: Any? = null
  var code: String? = null

  override fun resolve(value: Any?) {
    this.value = value
    latch.countDown()
  }

  override fun reject(code: String, message: String?) {
    this.code = code
    latch.countDown()
  }

  override fun reject(code: String, throwable: Throwable) = reject(code, throwable.message)

  override fun reject(code: String, message: String?, throwable: Throwable) = reject(code, message)

  /** Runs the main looper until the promise settles. */
  fun await(): TestPromise {
    repeat(1000) {
      TestApp.idle()
      if (latch.await(10, TimeUnit.MILLISECONDS)) return this
    }
    throw AssertionError("promise not settled")
  }
}
