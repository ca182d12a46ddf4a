/*
 * Restarts the background messaging service after the device boots or the app is updated, but only
 * when ConsentStore reports authorization; any other broadcast is ignored. A RuntimeException from
 * the start call, such as the platform refusing a start from the background, is logged and not
 * rethrown.
 */
package com.calretix.seclinkpeers.background

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

class BackgroundMessagingBootReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val authorizedSystemEvent =
        intent.action == Intent.ACTION_BOOT_COMPLETED ||
            intent.action == Intent.ACTION_MY_PACKAGE_REPLACED
    if (!authorizedSystemEvent || !ConsentStore.isAuthorized(context)) {
      return
    }

    try {
      val service = Intent(context, BackgroundMessagingService::class.java)
      // Android 8 and later require startForegroundService for a service started while the app is
      // not in the foreground.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(service)
      } else {
        context.startService(service)
      }
      Log.i("SecLinkRuntime", "automatic-resume-requested")
    } catch (_: RuntimeException) {
      Log.w("SecLinkRuntime", "automatic-resume-restricted")
    }
  }
}
