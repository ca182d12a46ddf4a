/*
 * React Native module that exposes incoming-call notification and ringing controls to JavaScript.
 * Each method that acts posts its work to a main-thread handler before calling
 * IncomingCallNotifier or IncomingCallRinger, and resolves its promise from there. Notification
 * actions carried in the activity's intent extras are read on resume or on a new intent, and are
 * forwarded once. Ringing stops whenever the host pauses or is destroyed. The companion keeps a
 * weak reference to the latest context, so emitPendingAction can signal JavaScript without keeping
 * that context alive.
 */
package com.calretix.seclinkpeers.background

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.common.LifecycleState
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.lang.ref.WeakReference

class IncomingCallNotificationModule(
  private val context: ReactApplicationContext,
) : ReactContextBaseJavaModule(context), LifecycleEventListener {
  private val handler = Handler(Looper.getMainLooper())

  init {
    // Each new module instance replaces this reference, so emitPendingAction targets the most
    // recently created context.
    current = WeakReference(context)
    context.addLifecycleEventListener(this)
    context.addActivityEventListener(object : BaseActivityEventListener() {
      override fun onNewIntent(intent: Intent) = consumeIntent(intent)
    })
  }

  override fun getName(): String = "SecLinkIncomingCalls"

  /**
   * Accepts event subscription calls from JavaScript without tracking them; emitPendingAction does
   * not consult any listener count.
   */
  @ReactMethod
  fun addListener(event: String) = Unit

  @ReactMethod
  fun removeListeners(_count: Int) = Unit

  @ReactMethod
  fun clear(owner: String, promise: Promise) {
    handler.post {
      IncomingCallNotifier.cancelCalls(context, owner)
      promise.resolve(true)
    }
  }

  @ReactMethod
  fun dismiss(owner: String, token: String, promise: Promise) {
    handler.post {
      IncomingCallNotifier.cancel(context, owner, token)
      promise.resolve(true)
    }
  }

  @ReactMethod
  fun ringForeground(
    owner: String,
    token: String,
    expires: Double,
    promise: Promise,
  ) {
    handler.post {
      try {
        // Rings only while the app is resumed and has an activity; otherwise it resolves false
        // without touching the ringer.
        if (
          context.lifecycleState != LifecycleState.RESUMED ||
          context.currentActivity == null
        ) {
          promise.resolve(false)
          return@post
        }

        // expires is truncated to a Long, so 1700.9 becomes 1700.
        promise.resolve(
          IncomingCallRinger.startRinging(
            context = context,
            owner = owner,
            token = token,
            expiresAt = expires.toLong(),
          ),
        )
      } catch (_: Exception) {
        // Stops any ringing that may have started before the failure, so a rejected call leaves
        // nothing playing.
        IncomingCallRinger.stopRinging()
        promise.reject("CALL_RINGTONE_FAILED", "Sonnerie indisponible.")
      }
    }
  }

  @ReactMethod
  fun stopForegroundRing(owner: String, token: String, promise: Promise) {
    handler.post {
      IncomingCallRinger.stopRingingIfMatches(owner, token)
      promise.resolve(true)
    }
  }

  @ReactMethod
  fun show(
    owner: String,
    token: String,
    title: String,
    video: Boolean,
    expires: Double,
    promise: Promise,
  ) {
    handler.post {
      try {
        promise.resolve(
          IncomingCallNotifier.showIncomingCall(
            context,
            owner,
            token,
            title,
            video,
            expires.toLong(),
          ),
        )
      } catch (error: Exception) {
        // The exception class name is logged only when the package name ends in ".lab"; the
        // message itself is never logged.
        if (context.packageName.endsWith(".lab")) {
          Log.w(
            "SecLinkIncomingCall",
            "notification-failed:${error.javaClass.simpleName}",
          )
        }
        // The notification for this token is cancelled whether or not it was posted before the
        // failure.
        IncomingCallNotifier.cancel(context, owner, token)
        promise.reject("CALL_NOTIFICATION_FAILED", "Notification d’appel indisponible.")
      }
    }
  }

  @ReactMethod
  fun takeActions(owner: String, promise: Promise) {
    handler.post {
      val actions = Arguments.createArray()
      // Each pair becomes a map, with the first element as token and the second as action.
      IncomingCallNotifier.takeActions(context, owner).forEach { action ->
        actions.pushMap(
          Arguments.createMap().apply {
            putString("token", action.first)
            putString("action", action.second)
          },
        )
      }
      promise.resolve(actions)
    }
  }

  override fun onHostResume() {
    // Handles actions carried by the intent of the activity being resumed.
    consumeIntent(context.currentActivity?.intent)
  }

  override fun onHostPause() {
    handler.post { IncomingCallRinger.stopRinging() }
  }

  override fun onHostDestroy() {
    handler.post { IncomingCallRinger.stopRinging() }
  }

  private fun consumeIntent(intent: Intent?) {
    val token = intent?.getStringExtra("seclink.call.token") ?: return
    val action = intent.getStringExtra("seclink.call.action")
    // Removing the extras means the same intent is not handled again on a later resume.
    intent.removeExtra("seclink.call.token")
    intent.removeExtra("seclink.call.action")
    handler.post { IncomingCallNotifier.handleAction(context, token, action) }
  }

  companion object {
    private var current: WeakReference<ReactApplicationContext>? = null

    fun emitPendingAction() {
      // Returns silently when no module has been created, when the context has been collected, or
      // when it has no active React instance.
      val context = current?.get()?.takeIf { it.hasActiveReactInstance() } ?: return
      context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit("SecLinkIncomingCallAction", "pending")
    }
  }
}
