/*
 * Bridges JavaScript calls to vault encryption, a native group engine and group notifications. The
 * crypto and engine calls run on one shared worker thread, so they execute one at a time in the
 * order they were submitted. Each checks the package id first. Any thrown error becomes a fixed
 * rejection code with a generic message, so the cause is never passed back to JavaScript.
 * notifyGroup runs on the calling thread and is gated by consent values stored in shared
 * preferences.
 */
package com.calretix.seclinkpeers.labsgroups

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import vault.VaultCrypto
import java.util.concurrent.Executors

class LabsGroupsModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  /**
   * A single thread makes all crypto and native calls wait in a queue, so two calls from
   * JavaScript never overlap.
   */
  private val worker = Executors.newSingleThreadExecutor()
  override fun getName() = "SecLinkLabsGroups"
  /**
   * shutdown lets tasks already queued finish but takes no new ones.
   */
  override fun invalidate() { worker.shutdown(); super.invalidate() }
  // Only the labs and main application ids may use this module.
  private fun requireLabs() { check(context.packageName == "com.calretix.seclinkpeers.lab" || context.packageName == "com.calretix.seclinkpeers") }
  /**
   * requireLabs runs inside the try on the worker thread, so a package mismatch rejects with the
   * same code as a crypto failure.
   */
  private fun crypto(promise: Promise, work: () -> String) = worker.execute {
    try { requireLabs(); promise.resolve(work()) } catch (_: Throwable) {
      promise.reject("GROUP_LABS_CRYPTO", "Authenticated operation failed; stored data preserved")
    }
  }
  @ReactMethod fun vaultEncrypt(value: String, key: String, promise: Promise) = crypto(promise) { VaultCrypto.encrypt(value, key) }
  @ReactMethod fun vaultDecrypt(value: String, key: String, promise: Promise) = crypto(promise) { VaultCrypto.decrypt(value, key) }
  @ReactMethod fun vaultDigest(value: String, promise: Promise) = crypto(promise) { VaultCrypto.digest(value) }

  @ReactMethod
  fun invoke(request: String, promise: Promise) {
    // The limit counts UTF-16 chars, 9,437,184 of them. The UTF-8 bytes sent on can be more,
    // because non-ASCII chars encode to two to four bytes. The check rejects at once, before
    // anything is queued.
    if (request.length > 9 * 1024 * 1024) return promise.reject("GROUP_LABS_SIZE", "Request too large")
    worker.execute {
      // These are declared outside the try so the finally block can reach them. They stay null if
      // a failure comes before they are assigned.
      var rawRequest: ByteArray? = null
      var rawResponse: ByteArray? = null
      try {
        requireLabs()
        rawRequest = request.toByteArray(Charsets.UTF_8)
        rawResponse = LabsMlsNative.call(rawRequest)
        // The bytes are decoded into a new String here, before the finally block zeroes the array.
        promise.resolve(rawResponse.toString(Charsets.UTF_8))
      } catch (_: Throwable) {
        promise.reject("GROUP_LABS_MLS", "MLS operation unavailable; stored data preserved")
      } finally {
        // Zero both buffers so no plaintext stays in memory.
        rawRequest?.fill(0); rawResponse?.fill(0)
      }
    }
  }

  @ReactMethod
  fun notifyGroup(owner: String, group: String, promise: Promise) {
    try {
      requireLabs()
      val prefs = context.getSharedPreferences("seclink-background-consent", Context.MODE_PRIVATE)
      // Missing consent resolves false rather than rejecting. All three stored values must pass,
      // and the owner must match exactly.
      if (!prefs.getBoolean("enabled", false) || !prefs.getBoolean("authorized", false) || prefs.getString("owner", "") != owner) return promise.resolve(false)
      // The group must be exactly 32 lowercase hex chars, so "ABC…" or a 31-char id is rejected.
      // This is checked only after consent, so without consent a bad id still resolves false.
      if (!group.matches(Regex("^[a-f0-9]{32}$"))) return promise.reject("GROUP_LABS_SCOPE", "Invalid group")
      val manager = context.getSystemService(NotificationManager::class.java)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // Channels exist only from API 26. Creating the same id again does not reset an importance
        // the user changed.
        manager.createNotificationChannel(NotificationChannel("seclink-labs-group-messages", "Messages de groupe", NotificationManager.IMPORTANCE_HIGH))
      }
      // With no launch activity this throws, and the catch turns it into the notification
      // rejection.
      val launch = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: throw IllegalStateException()
      // group.hashCode() is both the request code and the notification id. A repeat for the same
      // group replaces the earlier notification, and two groups whose hashes are equal also
      // replace each other.
      val pending = PendingIntent.getActivity(context, group.hashCode(), launch, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
      // The title depends only on whether the package name contains ".lab". The text is generic
      // and carries no group id or content.
      manager.notify(group.hashCode(), NotificationCompat.Builder(context, "seclink-labs-group-messages").setSmallIcon(android.R.drawable.ic_dialog_email).setContentTitle(if (context.packageName.contains(".lab")) "SecLink Labs · Groupe" else "SecLink · Groupe").setContentText("Une nouvelle activité de groupe est disponible.").setCategory(NotificationCompat.CATEGORY_MESSAGE).setPriority(NotificationCompat.PRIORITY_DEFAULT).setContentIntent(pending).setAutoCancel(true).build())
      promise.resolve(true)
    } catch (_: Throwable) { promise.reject("GROUP_LABS_NOTIFICATION", "Notification unavailable") }
  }
}
