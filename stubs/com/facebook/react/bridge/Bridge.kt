/*
 * Stand-in for React Native's bridge: the React context, native modules, promises, maps and
 * arrays handed to JS, and the lifecycle listeners. JS events are written to the Android log.
 */
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.util.Log
import com.facebook.react.common.LifecycleState
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * Keeps modules by name for getNativeModule; the host activity drives the internal onHost and
 * onNewIntent calls, which set currentActivity and lifecycleState, then notify a copy of each
 * listener list.
 */
interface NativeModule {
  fun getName(): String

  fun invalidate()
}

abstract class ReactContextBaseJavaModule(context: ReactApplicationContext) : NativeModule {
  override fun invalidate() {}
}

@Target(AnnotationTarget.FUNCTION) annotation class ReactMethod

class ModuleHolder(val module: NativeModule)

/** Handed in by the caller: JS, or a test. */
interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?)

  fun reject(code: String, throwable: Throwable)

  fun reject(code: String, message: String?, throwable: Throwable)
}

class WritableMap : LinkedHashMap<String, Any?>() {
  fun putBoolean(key: String, value: Boolean) {
    put(key, value)
  }

  fun putString(key: String, value: String?) {
    put(key, value)
  }

  fun putInt(key: String, value: Int) {
    put(key, value)
  }
}

class WritableArray : ArrayList<Any?>() {
  fun pushMap(map: WritableMap?) {
    add(map)
  }
}

object Arguments {
  fun createMap() = WritableMap()

  fun createArray() = WritableArray()
}

interface LifecycleEventListener {
  fun onHostResume()

  fun onHostPause()

  fun onHostDestroy()
}

open class BaseActivityEventListener {
  open fun onNewIntent(intent: Intent) {}
}

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  internal val modules = LinkedHashMap<String, NativeModule>()
  private val lifecycleListeners = mutableListOf<LifecycleEventListener>()
  private val activityListeners = mutableListOf<BaseActivityEventListener>()
  private val eventEmitter =
      DeviceEventManagerModule.RCTDeviceEventEmitter { eventName, data ->
        Log.i("RCTDeviceEventEmitter", "$eventName $data")
      }
  var currentActivity: Activity? = null
    private set
  var lifecycleState = LifecycleState.BEFORE_CREATE
    private set

  /** The context exists only while its host runs. */
  fun hasActiveReactInstance() = true

  /** Reaches a module by its name, as JS does. */
  fun getNativeModule(name: String): NativeModule? = modules[name]

  /**
   * Any type is cast from the one logging emitter, so types other than RCTDeviceEventEmitter
   * throw; React Native instead returns a proxy that calls into JS.
   */
  fun <T> getJSModule(type: Class<T>): T = type.cast(eventEmitter)

  fun addLifecycleEventListener(listener: LifecycleEventListener) {
    lifecycleListeners += listener
  }

  fun addActivityEventListener(listener: BaseActivityEventListener) {
    activityListeners += listener
  }

  internal fun onHostResume(activity: Activity) {
    currentActivity = activity
    lifecycleState = LifecycleState.RESUMED
    lifecycleListeners.toList().forEach { it.onHostResume() }
  }

  internal fun onHostPause() {
    lifecycleState = LifecycleState.BEFORE_RESUME
    lifecycleListeners.toList().forEach { it.onHostPause() }
  }

  internal fun onHostDestroy() {
    lifecycleState = LifecycleState.BEFORE_CREATE
    currentActivity = null
    lifecycleListeners.toList().forEach { it.onHostDestroy() }
  }

  internal fun onNewIntent(intent: Intent) {
    activityListeners.toList().forEach { it.onNewIntent(intent) }
  }
}
