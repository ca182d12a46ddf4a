/*
 * Stand-in for React Native's host (React Native is not served here): the application's host
 * interface, its host, the autolinked package list, the loader, and the headless task service.
 * One React context per host, made when the activity or the headless task starts, holds the
 * modules that Q_2 wraps from every package.
 */
package com.facebook.react

import android.app.Application
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.uimanager.ViewManager

interface ReactPackage {
  fun createNativeModules(context: ReactApplicationContext): List<NativeModule>

  fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>>
}

/** The application that owns the host. */
interface w_2 {
  fun b(): z_2
}

/** The host: its packages, the component it runs and its one React context. */
class z_2(private val context: Context, private val packages: List<ReactPackage>) {
  var component: String? = null
    private set
  var currentReactContext: ReactApplicationContext? = null
    private set

  fun start(): ReactApplicationContext =
      currentReactContext
          ?: ReactApplicationContext(context).also { reactContext ->
            currentReactContext = reactContext
            packages.forEach { reactPackage ->
              Q_2.a(reactPackage, reactContext).forEach {
                reactContext.modules[it.module.getName()] = it.module
              }
            }
          }

  fun run(component: String?): ReactApplicationContext {
    this.component = component
    Log.i("ReactNative", "Running \"$component\"")
    return start()
  }
}

/** The autolinked packages: none are linked into this build. */
class j_2(application: Application) {
  fun a(): MutableList<ReactPackage> = ArrayList()
}

/** The native loader: nothing to load in the stand-in. */
object M {
  fun a(context: Context) {}
}

/** Runs a headless JS task in the host's React context; the task itself is JS's. */
abstract class HeadlessJsTaskService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  protected fun startTask(taskConfig: HeadlessJsTaskConfig) {
    (application as w_2).b().start()
    Log.i("ReactNative", "Headless task ${taskConfig.taskKey} started")
  }
}
