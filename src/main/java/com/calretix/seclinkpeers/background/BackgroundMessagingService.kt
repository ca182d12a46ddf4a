/*
 * Runs the SecLink messaging runtime as a foreground service that hosts a React Native headless JS
 * task. onStartCommand handles two cases. For the disable action it records the refusal through
 * ConsentStore, emits "disabled" and stops. Otherwise it checks consent and notification
 * permission, then calls startForegroundNotification once. That method posts the ongoing
 * notification, sets the companion running flag, registers a default-network callback that emits
 * "network" events through BackgroundMessagingModule, and starts the "SecLinkMessaging" task.
 * onDestroy undoes these steps and emits "stopped".
 */
package com.calretix.seclinkpeers.background

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.jstasks.HeadlessJsTaskConfig

class BackgroundMessagingService : HeadlessJsTaskService() {
    /**
     * Set once startForeground has returned. Later start commands then return START_STICKY without
     * posting a second notification or starting a second task.
     */
    private var foregroundStarted = false
    /**
     * Holds the callback only while its registration succeeded, so onDestroy unregisters exactly
     * what was registered. It is null when registration threw.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    // Signals the messaging module when a validated default network appears or is lost.
    private class NetworkChangeListener : ConnectivityManager.NetworkCallback() {
        /**
         * The last network seen as validated, so repeated capability updates for the same network
         * emit only one event.
         */
        private var network: Network? = null

        override fun onCapabilitiesChanged(
            network: Network,
            capabilities: NetworkCapabilities,
        ) {
            // Emits only when a different network becomes validated. Repeated updates for tracked
            // network A are silent, and a switch to B emits once. Losing validation clears the
            // tracking without an event, so regaining it later emits again.
            if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                if (this.network != network) {
                    this.network = network
                    BackgroundMessagingModule.emitRuntimeEvent("network")
                }
            } else if (this.network == network) {
                this.network = null
            }
        }

        /**
         * The event is emitted for every lost network, even one that was never tracked.
         */
        override fun onLost(network: Network) {
            if (this.network == network) {
                this.network = null
            }
            BackgroundMessagingModule.emitRuntimeEvent("network")
        }
    }

    private fun startForegroundNotification() {
        val manager = getSystemService(NotificationManager::class.java)
        // Notification channels exist only on API 26+. Older versions use the builder without a
        // channel below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                RUNTIME_CHANNEL_ID,
                "Service d’arrière-plan SecLink",
                NotificationManager.IMPORTANCE_LOW,
            ).apply { setShowBadge(false) }
            manager.createNotificationChannel(channel)
            manager.createNotificationChannel(
                NotificationChannel(
                    MESSAGE_CHANNEL_ID,
                    "Messages SecLink",
                    NotificationManager.IMPORTANCE_DEFAULT,
                ),
            )
        }
        // Tapping "Désactiver" sends ACTION_DISABLE back to this service's onStartCommand.
        // FLAG_IMMUTABLE is required for PendingIntents on API 31+.
        val disable = PendingIntent.getService(
            this,
            2,
            Intent(this, BackgroundMessagingService::class.java).setAction(ACTION_DISABLE),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val open = PendingIntent.getActivity(
            this,
            1,
            packageManager.getLaunchIntentForPackage(packageName),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val builder =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder(this, RUNTIME_CHANNEL_ID)
            } else {
                Notification.Builder(this)
            }
        val notification = builder
            .setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
            .setContentTitle("SecLink — maintien en arrière-plan")
            .setContentText("Envoi et réception selon la connexion. Touchez pour ouvrir.")
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setShowWhen(false)
            .setPriority(Notification.PRIORITY_LOW)
            .setDefaults(0)
            .setSound(null)
            .setVisibility(Notification.VISIBILITY_SECRET)
            .addAction(
                Notification.Action.Builder(null, "Désactiver", disable)
                    .build(),
            )
            .build()
        // API 34+ requires a foreground service type in the startForeground call; older versions
        // use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // Both flags are set only after startForeground returned. If it throws, the catch in
        // onStartCommand resets running.
        foregroundStarted = true
        running = true
        val connectivity = getSystemService(ConnectivityManager::class.java)
        val callback = NetworkChangeListener()
        networkCallback = callback
        // A failed registration is tolerated: the service keeps running without network events.
        try {
            connectivity.registerDefaultNetworkCallback(callback)
        } catch (_: RuntimeException) {
            networkCallback = null
            Log.w("SecLinkRuntime", "network-listener-unavailable; periodic-retry-active")
        }
        Log.i("SecLinkRuntime", "service-started")
        // Starts the task with empty arguments and a timeout of 0, which means no timeout. The
        // final flag allows it to run while the app is in the foreground.
        startTask(HeadlessJsTaskConfig("SecLinkMessaging", Arguments.createMap(), 0L, true))
    }

    override fun onDestroy() {
        running = false
        // Incoming-call notifications are cleared together with the runtime, before the JS side
        // learns it has stopped.
        IncomingCallNotifier.cancelCalls(this)
        try {
            networkCallback?.let {
                getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(it)
            }
        } catch (_: RuntimeException) {
            Log.w("SecLinkRuntime", "network-listener-cleanup-failed")
        } finally {
            networkCallback = null
        }
        BackgroundMessagingModule.emitRuntimeEvent("stopped")
        stopForeground(STOP_FOREGROUND_REMOVE)
        Log.i("SecLinkRuntime", "service-stopped")
        super.onDestroy()
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        // Handled before the permission check, so disabling works in any state. A failed consent
        // write is only logged; the service still stops.
        if (intent?.action == ACTION_DISABLE) {
            try {
                ConsentStore.declineCurrentOwner(this)
            } catch (_: Exception) {
                Log.e("SecLinkRuntime", "consent-write-failed")
            }
            BackgroundMessagingModule.emitRuntimeEvent("disabled")
            stopSelf()
            return START_NOT_STICKY
        }
        // All three must hold: stored consent, POST_NOTIFICATIONS on API 33+, and app
        // notifications enabled. Without them the foreground notification could not be shown.
        val permitted =
            ConsentStore.isEnabled(this) &&
                (
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                        checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                        PackageManager.PERMISSION_GRANTED
                ) &&
                getSystemService(NotificationManager::class.java).areNotificationsEnabled()
        if (!permitted) {
            stopSelf()
            return START_NOT_STICKY
        }
        // START_STICKY asks the system to recreate the service after it is killed. The recreated
        // service gets a null intent and passes through these checks again.
        if (foregroundStarted) return START_STICKY
        return try {
            startForegroundNotification()
            START_STICKY
        } catch (_: Exception) {
            Log.e("SecLinkRuntime", "service-start-failed")
            // Clears running in case the failure came after it was set, for example while
            // registering or starting the task.
            running = false
            BackgroundMessagingModule.emitRuntimeEvent("failed")
            stopSelf()
            START_NOT_STICKY
        }
    }

    companion object {
        private const val NOTIFICATION_ID = 7301
        private const val RUNTIME_CHANNEL_ID = "seclink-runtime"
        private const val MESSAGE_CHANNEL_ID = "seclink-messages"
        private const val ACTION_DISABLE =
            "com.calretix.seclinkpeers.background.STOP"

        /**
         * Volatile because other threads may read it; only this service writes it.
         */
        @Volatile
        var running: Boolean = false
            private set
    }
}
