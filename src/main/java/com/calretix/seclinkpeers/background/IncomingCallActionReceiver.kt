/*
 * Broadcast entry point that forwards the intent's call token, possibly null, to
 * IncomingCallNotifier as a decline action.
 */
package com.calretix.seclinkpeers.background

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class IncomingCallActionReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    IncomingCallNotifier.handleAction(
      context,
      intent.getStringExtra("seclink.call.token"),
      "decline",
    )
  }
}
