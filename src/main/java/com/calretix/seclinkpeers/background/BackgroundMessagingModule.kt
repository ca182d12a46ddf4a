/*
 * Exposes background messaging controls to JavaScript: consent changes, starting and stopping
 * BackgroundMessagingService, status reports, and posting or clearing notifications. The notify
 * methods resolve false when a precondition fails, while start, enable and the preference methods
 * reject with a code. Consent and owner state live in ConsentStore and the running flag in
 * BackgroundMessagingService. The companion keeps a weak reference to the newest React context, so
 * emitRuntimeEvent can push events without keeping that context alive. Unread and received
 * notifications use id 7302 and activity notifications use 7304, and tags keep owners, peers and
 * workspaces apart.
 */
package com.calretix.seclinkpeers.background

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.lang.ref.WeakReference
import java.security.MessageDigest

class BackgroundMessagingModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {
  init {
    // Each new module instance replaces the reference, so events go to the most recently created
    // context.
    current = WeakReference(context)
  }

  override fun getName(): String = "SecLinkBackgroundMessaging"

  /**
   * The JS event emitter calls these two methods; events are sent through emitRuntimeEvent whether
   * or not a listener is registered here.
   */
  @ReactMethod fun addListener(eventName: String) {}

  @ReactMethod fun removeListeners(count: Int) {}

  @ReactMethod
  fun getStatus(promise: Promise) {
    promise.resolve(
        Arguments.createMap().apply {
          putBoolean("running", BackgroundMessagingService.running)
          putBoolean("enabled", ConsentStore.isEnabled(context))
          putString("owner", ConsentStore.getOwner(context))
          putBoolean("authorized", ConsentStore.isAuthorized(context))
          val powerManager = context.getSystemService(PowerManager::class.java)
          putBoolean(
              "batteryExempt",
              powerManager.isIgnoringBatteryOptimizations(context.packageName),
          )
          val notifications = context.getSystemService(NotificationManager::class.java)
          putBoolean("notificationsEnabled", notifications.areNotificationsEnabled())
          // Channels exist only from Android 8. Below that the value is null, which counts as a
          // strong channel whenever app notifications are enabled.
          val callChannel =
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notifications.getNotificationChannel("seclink-incoming-calls")
              } else {
                null
              }
          // True when notifications are on and the channel is missing or at least IMPORTANCE_HIGH.
          // For example, a channel the user lowered to IMPORTANCE_DEFAULT reports false.
          val strongCallChannel =
              notifications.areNotificationsEnabled() &&
                  (callChannel == null ||
                      callChannel.importance >= NotificationManager.IMPORTANCE_HIGH)
          putBoolean("callAlertsEnabled", strongCallChannel)
          // Reported as true when the channel has any sound URI set, or when there is no channel.
          putBoolean(
              "callSoundEnabled",
              callChannel == null || callChannel.sound != null,
          )
          val messageChannel =
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notifications.getNotificationChannel("seclink-messages")
              } else {
                null
              }
          val strongMessageChannel =
              notifications.areNotificationsEnabled() &&
                  (messageChannel == null ||
                      messageChannel.importance >= NotificationManager.IMPORTANCE_HIGH)
          putBoolean("activityAlertsEnabled", strongMessageChannel)
        })
  }

  @ReactMethod
  fun start(ownerHash: String, promise: Promise) {
    // Requires a visible activity, so the service can only be started while the app UI is open.
    val activity = context.currentActivity
    if (activity == null) {
      promise.reject("BACKGROUND_ACTIVITY_REQUIRED", "Ouvrez SecLink pour activer la réception.")
      return
    }

    // POST_NOTIFICATIONS is a runtime permission only from Android 13, so older versions skip this
    // check.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) {
      promise.reject(
          "BACKGROUND_NOTIFICATIONS_REQUIRED",
          "Autorisez les notifications pour activer la réception.",
      )
      return
    }

    try {
      // Even with the permission granted, the user can switch notifications off, and this check
      // rejects in that case as well.
      if (!context.getSystemService(NotificationManager::class.java).areNotificationsEnabled()) {
        promise.reject(
            "BACKGROUND_NOTIFICATIONS_REQUIRED",
            "Autorisez les notifications pour reprendre la réception.",
        )
        return
      }
      // The owner's consent is recorded before the service starts, so the boot receiver can resume
      // the service later for this owner.
      ConsentStore.activate(context, ownerHash)
      val serviceIntent = Intent(context, BackgroundMessagingService::class.java)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(serviceIntent)
      } else {
        context.startService(serviceIntent)
      }
      promise.resolve(true)
    } catch (exception: Exception) {
      // Failures from both ConsentStore and the service start end up here.
      promise.reject("BACKGROUND_START_FAILED", exception)
    }
  }

  @ReactMethod
  fun stop(promise: Promise) {
    context.stopService(Intent(context, BackgroundMessagingService::class.java))
    promise.resolve(true)
  }

  @ReactMethod
  fun decline(ownerHash: String, promise: Promise) {
    try {
      ConsentStore.declineOwner(context, ownerHash)
      // The owner is read after declineOwner runs. The service stops only if the declined hash is
      // still the recorded owner at that point.
      if (ConsentStore.getOwner(context) == ownerHash) {
        context.stopService(Intent(context, BackgroundMessagingService::class.java))
      }
      promise.resolve(true)
    } catch (exception: Exception) {
      promise.reject("BACKGROUND_PREFERENCE_FAILED", exception)
    }
  }

  @ReactMethod
  fun getConsent(ownerHash: String, promise: Promise) {
    promise.resolve(ConsentStore.getChoice(context, ownerHash))
  }

  @ReactMethod
  fun enable(ownerHash: String, promise: Promise) {
    if (context.currentActivity == null) {
      promise.reject("BACKGROUND_ACTIVITY_REQUIRED", "Ouvrez SecLink pour activer la réception.")
      return
    }

    try {
      ConsentStore.acceptOwner(context, ownerHash)
      promise.resolve(true)
    } catch (exception: Exception) {
      promise.reject("BACKGROUND_PREFERENCE_FAILED", exception)
    }
  }

  @ReactMethod
  fun disable(promise: Promise) {
    try {
      ConsentStore.declineCurrentOwner(context)
      context.stopService(Intent(context, BackgroundMessagingService::class.java))
      promise.resolve(true)
    } catch (exception: Exception) {
      promise.reject("BACKGROUND_PREFERENCE_FAILED", exception)
    }
  }

  @ReactMethod
  fun suspend(promise: Promise) {
    // Authorization is revoked first. Then every tagged unread and activity notification is
    // cancelled by its tag and id, and the untagged 7302 notification from notifyReceived is
    // cancelled too.
    try {
      ConsentStore.revokeAuthorization(context)
      val notifications = context.getSystemService(NotificationManager::class.java)
      notifications.activeNotifications
          .filter {
            it.tag?.startsWith("seclink-unread:") == true ||
                it.tag?.startsWith("seclink-activity:") == true
          }
          .forEach { notifications.cancel(it.tag, it.id) }
      notifications.cancel(7302)
      context.stopService(Intent(context, BackgroundMessagingService::class.java))
      promise.resolve(true)
    } catch (exception: Exception) {
      promise.reject("BACKGROUND_PREFERENCE_FAILED", exception)
    }
  }

  @ReactMethod
  fun notifyUnread(
      ownerHash: String,
      peerId: String,
      peerName: String,
      count: Double,
      preview: String,
      promise: Promise,
  ) {
    // Any failed gate resolves false without posting. A count below 1, such as 0.5, is refused.
    // NaN passes this comparison, and toInt then makes it 0, which coerceIn raises to 1.
    if (!BackgroundMessagingService.running ||
        !ConsentStore.isAuthorized(context) ||
        ConsentStore.getOwner(context) != ownerHash ||
        peerId.isBlank() ||
        count < 1) {
      promise.resolve(false)
      return
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) {
      promise.resolve(false)
      return
    }

    try {
      val openIntent =
          context.packageManager.getLaunchIntentForPackage(context.packageName)
      // Every notify method uses request code 1 with the launch intent, so they share one
      // PendingIntent that FLAG_UPDATE_CURRENT updates in place. FLAG_IMMUTABLE meets the Android
      // 12 rule that a mutability flag must be set.
      val pendingIntent =
          PendingIntent.getActivity(
              context,
              1,
              openIntent,
              PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
          )
      // The count is truncated and then clamped, so 3.7 becomes 3 and 25000.0 becomes 9999.
      val safeCount = count.toInt().coerceIn(1, 9_999)
      // On a secure lock screen this version replaces the full one. Its title and text are fixed,
      // so neither peerName nor the preview appears there.
      val publicNotification =
          notifyUnreadBuilder()
              .setSmallIcon(android.R.drawable.stat_notify_chat)
              .setContentTitle("SecLink")
              .setContentText("$safeCount message(s) non lu(s)")
              .build()
      // Title and preview are each cut to 80 characters. The text puts the count before the
      // preview, for example "3 hello".
      val notification =
          notifyUnreadBuilder()
              .setSmallIcon(android.R.drawable.stat_notify_chat)
              .setContentTitle(peerName.take(80))
              .setContentText("$safeCount ${preview.take(80)}")
              .setNumber(safeCount)
              .setContentIntent(pendingIntent)
              .setCategory(Notification.CATEGORY_MESSAGE)
              .setVisibility(Notification.VISIBILITY_PRIVATE)
              .setPublicVersion(publicNotification)
              .setAutoCancel(true)
              .build()
      // The tag gives each owner and peer pair its own notification, so a new call for the same
      // pair replaces the earlier one.
      context.getSystemService(NotificationManager::class.java).notify(
          unreadTag(ownerHash, peerId),
          7302,
          notification,
      )
      promise.resolve(true)
    } catch (exception: Exception) {
      promise.reject("MESSAGE_NOTIFICATION_FAILED", exception)
    }
  }

  @ReactMethod
  fun notifyActivity(
      ownerHash: String,
      peerId: String,
      workspace: String,
      action: String,
      promise: Promise,
  ) {
    // An unknown workspace and action pair resolves false before any other check. For example,
    // "poll:close" maps to a fixed text, while "poll:delete" posts nothing.
    val preview =
        when ("$workspace:$action") {
          "event:define" -> "Nouvel événement ou mise à jour"
          "event:respond" -> "Réponse à un événement"
          "todo:define" -> "Nouvelle liste de tâches ou mise à jour"
          "todo:respond" -> "Tâches mises à jour"
          "poll:define" -> "Nouveau sondage"
          "poll:respond" -> "Nouvelle réponse à un sondage"
          "poll:close" -> "Sondage clôturé"
          else -> {
            promise.resolve(false)
            return
          }
        }
    // Besides the owner match, peerId must be non-blank and at most 128 characters.
    if (!BackgroundMessagingService.running ||
        !ConsentStore.isAuthorized(context) ||
        ConsentStore.getOwner(context) != ownerHash ||
        peerId.isBlank() ||
        peerId.length > 128) {
      promise.resolve(false)
      return
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) {
      promise.resolve(false)
      return
    }

    try {
      val notifications = context.getSystemService(NotificationManager::class.java)
      // Unlike notifyUnread, this method also resolves false when the user has switched
      // notifications off.
      if (!notifications.areNotificationsEnabled()) {
        promise.resolve(false)
        return
      }
      val openIntent =
          context.packageManager.getLaunchIntentForPackage(context.packageName)
      val pendingIntent =
          PendingIntent.getActivity(
              context,
              1,
              openIntent,
              PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
          )
      val publicNotification =
          notifyActivityBuilder()
              .setSmallIcon(android.R.drawable.stat_notify_chat)
              .setContentTitle("SecLink")
              .setContentText("Nouvelle activité reçue")
              .build()
      val notification =
          notifyActivityBuilder()
              .setSmallIcon(android.R.drawable.stat_notify_chat)
              .setContentTitle("SecLink")
              .setContentText(preview)
              .setContentIntent(pendingIntent)
              .setCategory(Notification.CATEGORY_EVENT)
              .setVisibility(Notification.VISIBILITY_PRIVATE)
              .setPublicVersion(publicNotification)
              .setAutoCancel(true)
              .build()
      // The tag nests the unread tag and adds the workspace, so each owner, peer and workspace
      // gets one replaceable notification. The "seclink-activity:" prefix lets suspend find these,
      // and id 7304 keeps clearUnread from removing them.
      notifications.notify(
          "seclink-activity:${unreadTag(ownerHash, peerId)}:$workspace",
          7304,
          notification,
      )
      promise.resolve(true)
    } catch (_: Exception) {
      // The exception is dropped and JS receives only a fixed message.
      promise.reject("ACTIVITY_NOTIFICATION_FAILED", "Notification indisponible.")
    }
  }

  @ReactMethod
  fun clearUnread(ownerHash: String, peerId: String, promise: Promise) {
    // Cancels the same tag and id pair that notifyUnread posts; if nothing is showing, the call
    // has no effect.
    context.getSystemService(NotificationManager::class.java)
        .cancel(unreadTag(ownerHash, peerId), 7302)
    promise.resolve(true)
  }

  @ReactMethod
  fun notifyReceived(promise: Promise) {
    // Only the running flag and the permission are checked here; owner and authorization are not.
    // The notification has no tag, so each call replaces the previous untagged 7302 notification.
    if (!BackgroundMessagingService.running) {
      promise.resolve(false)
      return
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) {
      promise.resolve(false)
      return
    }
    val openIntent =
        context.packageManager.getLaunchIntentForPackage(context.packageName)
    val pendingIntent =
        PendingIntent.getActivity(
            context,
            1,
            openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    val builder =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          Notification.Builder(context, "seclink-messages")
        } else {
          @Suppress("DEPRECATION") Notification.Builder(context)
        }
    val notification =
        builder
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle("SecLink")
            .setContentText("Nouveau message reçu sur cet appareil.")
            .setContentIntent(pendingIntent)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .build()
    context
        .getSystemService(NotificationManager::class.java)
        .notify(7302, notification)
    promise.resolve(true)
  }

  @ReactMethod
  fun openBatterySettings(promise: Promise) {
    try {
      // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
      context.startActivity(
          Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      promise.resolve(true)
    } catch (exception: Exception) {
      promise.reject("BACKGROUND_SETTINGS_FAILED", exception)
    }
  }

  @ReactMethod
  fun openNotificationSettings(promise: Promise) {
    try {
      context.startActivity(
          Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
              .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      promise.resolve(true)
    } catch (exception: Exception) {
      promise.reject("BACKGROUND_SETTINGS_FAILED", exception)
    }
  }

  /**
   * Both builder helpers post to the "seclink-messages" channel on Android 8 and later, and use
   * the channel-less constructor below that.
   */
  private fun notifyUnreadBuilder(): Notification.Builder {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      return Notification.Builder(context, "seclink-messages")
    }
    @Suppress("DEPRECATION")
    return Notification.Builder(context)
  }

  private fun notifyActivityBuilder(): Notification.Builder {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      return Notification.Builder(context, "seclink-messages")
    }
    @Suppress("DEPRECATION")
    return Notification.Builder(context)
  }

  // Notification tag built from a SHA-256 hash of owner and peer.
  private fun unreadTag(ownerHash: String, peerId: String): String {
    val digest = MessageDigest.getInstance("SHA-256")
    // The NUL separator keeps pairs such as ("ab", "c") and ("a", "bc") from hashing the same
    // input. The result is the prefix followed by 64 lowercase hex characters.
    val bytes = digest.digest("$ownerHash\u0000$peerId".toByteArray(Charsets.UTF_8))
    return "seclink-unread:" + bytes.joinToString("") { "%02x".format(it) }
  }

  companion object {
    private var current: WeakReference<ReactApplicationContext>? = null

    fun emitRuntimeEvent(type: String) {
      // Events are dropped silently when the context has been collected or its React instance is
      // not active; otherwise the type string is emitted under the event name "SecLinkRuntime".
      val reactContext = current?.get()
      if (reactContext == null || !reactContext.hasActiveReactInstance()) {
        return
      }
      reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
          .emit("SecLinkRuntime", type)
    }
  }
}
