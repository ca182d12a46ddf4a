package com.calretix.seclinkpeers

import android.Manifest
import android.app.Activity
import android.os.Looper
import com.calretix.seclinkpeers.background.BackgroundMessagingModule
import com.calretix.seclinkpeers.background.BackgroundMessagingService
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.w_2
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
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

  fun grantNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

  /** Calls a module's method as JS does and waits for its promise. */
  fun call(method: (Promise) -> Unit): Any? = TestPromise().also(method).await().value

  fun rejection(method: (Promise) -> Unit): String? = TestPromise().also(method).await().code

  private var service: ServiceController<BackgroundMessagingService>? = null

  /** Consent given from the app in front, then `start`, the service driven as Android would. */
  fun startReception(owner: String): BackgroundMessagingService {
    grantNotifications()
    launch()
    val module = module<BackgroundMessagingModule>("SecLinkBackgroundMessaging")
    call { module.enable(owner, it) }
    call { module.start(owner, it) }
    val intent = shadowOf(app).nextStartedService
    return Robolectric.buildService(BackgroundMessagingService::class.java, intent)
        .create()
        .startCommand(0, 1)
        .also { service = it }
        .get()
  }

  fun stopReception() {
    service?.destroy()
    service = null
  }

  /** The JS events emitted so far, as "name payload". */
  fun events() = logs("RCTDeviceEventEmitter")

  fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }
}

open class TestPromise : Promise {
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
