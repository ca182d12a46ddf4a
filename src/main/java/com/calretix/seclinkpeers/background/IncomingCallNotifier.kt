/*
 * Vets incoming call invitations and posts a ringing call notification that has decline, answer
 * and open actions. Each accepted call is tracked in `pendingCalls` under its token and shares one
 * notification id, with a per-call tag. A main-thread timer cancels the call when its invitation
 * expires. `handleAction` records the first action taken from a notification. `takeActions`
 * later hands those recorded actions to the owner once and drops them. `showIncomingCall` must
 * therefore run before any action for a token counts, because actions for untracked tokens are
 * ignored.
 */
package com.calretix.seclinkpeers.background

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * Shows and tracks incoming-call notifications for the owner of the authorized
 * background session. Each call expires on its own timer and keeps the first
 * action picked from its notification.
 */
object IncomingCallNotifier {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val pendingCalls = mutableMapOf<String, Entry>()

    /**
     * True only when the background service is running, consent is authorized, and the stored
     * owner equals the given owner.
     */
    private fun Context.isOwnerAuthorized(owner: String): Boolean =
        BackgroundMessagingService.running &&
            ConsentStore.isAuthorized(this) &&
            ConsentStore.getOwner(this) == owner

    fun showIncomingCall(
        context: Context,
        owner: String,
        token: String,
        title: String,
        videoRequested: Boolean,
        expiresAt: Long,
    ): Boolean {
        // For example, an expiresAt 30 s ahead gives 30000, which passes. A value of 0 or below,
        // or one above 60000, is skipped.
        val remainingMs = expiresAt - System.currentTimeMillis()
        if (!context.isOwnerAuthorized(owner)) return logSkip(context, "session-not-authorized")
        // The token becomes part of intent actions and the notification tag, so it must be 16 to
        // 96 letters, digits or hyphens.
        if (!token.matches(Regex("[a-zA-Z0-9-]{16,96}"))) return logSkip(context, "invalid-notification-token")
        if (remainingMs !in 1..60_000L) return logSkip(context, "invitation-outside-time-window")
        // Nothing is shown when the permission is missing, notifications are
        // disabled for the app or the call channel is blocked.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        val manager = context.getSystemService(NotificationManager::class.java)
        if (!manager.areNotificationsEnabled()) return false
        // A repeated invitation for a token already tracked reports success without reposting or
        // restarting its timer.
        if (pendingCalls.containsKey(token)) return true
        // No more than 8 calls are tracked at once. Further invitations are refused.
        if (pendingCalls.size >= 8) return false

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel =
                NotificationChannel(
                    "seclink-incoming-calls",
                    "Appels et visios entrants",
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = "Invitations aux appels SecLink lorsque le runtime est actif."
                    enableVibration(true)
                    setSound(
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .build(),
                    )
                }
            manager.createNotificationChannel(channel)
            // Recreating an existing channel does not undo a user's choice, so a channel the user
            // blocked is detected here.
            if (manager.getNotificationChannel("seclink-incoming-calls")?.importance ==
                NotificationManager.IMPORTANCE_NONE
            ) {
                return false
            }
        }

        // The token in the action keeps each call's decline intent distinct even though every
        // intent uses request code 0.
        val declineIntent = PendingIntent.getBroadcast(
            context, 0,
            Intent(context, IncomingCallActionReceiver::class.java)
                .setAction("${context.packageName}.CALL.DECLINE.$token")
                .putExtra("seclink.call.token", token),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val answerIntent = callActivityIntent(context, token, "answer")
        // This version omits the caller label and serves as the lock-screen public version.
        val publicNotification =
            createBuilder(context)
                .setSmallIcon(android.R.drawable.sym_call_incoming)
                .setContentTitle("SecLink")
                .setContentText(if (videoRequested) "Visio entrante" else "Appel entrant")
                .build()

        // The caller label is only in the private notification; the lock screen
        // gets the generic public version above.
        val safeCallerLabel = title
            .filterNot(Char::isISOControl)
            .take(80)
            .ifBlank { "Contact SecLink" }

        val notification =
            createBuilder(context)
                .setSmallIcon(android.R.drawable.sym_call_incoming)
                .setContentTitle(safeCallerLabel)
                .setContentText(if (videoRequested) "Visio entrante" else "Appel entrant")
                .setContentIntent(callActivityIntent(context, token, "open"))
                .setCategory(Notification.CATEGORY_CALL)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(publicNotification)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .apply {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // The system also removes the notification at expiry, while the
                        // postDelayed timer below clears the tracking entry.
                        setTimeoutAfter(remainingMs)
                    }
                }
                .setPriority(Notification.PRIORITY_MAX)
                .addAction(Notification.Action.Builder(null, "Refuser", declineIntent).build())
                .addAction(Notification.Action.Builder(null, "Répondre", answerIntent).build())
        // Before Android O there is no channel, so the ringtone is set on the builder itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            @Suppress("DEPRECATION")
            notification.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
        }

        // The entry is stored before notify so that an action arriving right after posting finds
        // it.
        pendingCalls[token] = Entry(owner, expiresAt)
        val tag = notificationTag(token)
        val rendered =
            notification.build().apply {
                // FLAG_INSISTENT keeps the ringtone repeating until the notification is cancelled.
                flags = flags or Notification.FLAG_INSISTENT
            }
        manager.notify(tag, 7303, rendered)
        // When the timer fires after the entry is already gone, cancel finds no matching owner and
        // does nothing.
        mainHandler.postDelayed({ cancel(context, owner, token) }, remainingMs)
        return true
    }

    fun handleAction(context: Context, token: String?, action: String?) {
        // A null token or an action outside answer, open and decline is ignored.
        if (token == null || action !in setOf("answer", "open", "decline")) return
        val entry = pendingCalls[token] ?: return
        if (!context.isOwnerAuthorized(entry.owner) ||
            entry.expires <= System.currentTimeMillis()
        ) {
            // An expired call, or one whose owner lost authorization, is dropped instead of
            // recording the action.
            cancel(context, entry.owner, token)
            return
        }
        // Only the first action chosen for a call is kept.
        if (entry.action != null) return
        // The notification is removed but the entry stays, so takeActions can still return
        // this action until expiry.
        entry.action = action
        context.getSystemService(NotificationManager::class.java)
            .cancel(notificationTag(token), 7303)
        IncomingCallNotificationModule.emitPendingAction()
    }

    /**
     * Returns each unexpired call of the owner that has a recorded action, then cancels it so it
     * is delivered once. For example, if A was answered and B still rings, the result is [(A,
     * "answer")] and only B remains.
     */
    fun takeActions(context: Context, owner: String): List<Pair<String, String>> {
        if (!context.isOwnerAuthorized(owner)) return emptyList()
        val active = pendingCalls.filterValues {
            it.owner == owner &&
                it.expires > System.currentTimeMillis() &&
                it.action != null
        }
        val result =
            active
                .map { (token, entry) -> token to entry.action!! }
        result.forEach { (token, _) -> cancel(context, owner, token) }
        return result
    }

    fun cancel(context: Context, owner: String, token: String) {
        // An unknown token, or one owned by someone else, leaves everything untouched.
        if (pendingCalls[token]?.owner != owner) return
        pendingCalls.remove(token)
        context.getSystemService(NotificationManager::class.java)
            .cancel(notificationTag(token), 7303)
    }

    fun cancelCalls(context: Context, owner: String? = null) {
        // Keys are copied to a list first so that cancel can remove entries while the loop runs.
        pendingCalls
            .filterValues { owner == null || it.owner == owner }
            .keys
            .toList()
            .forEach { token -> cancel(context, pendingCalls[token]!!.owner, token) }
        // With no owner given, notifications carrying the call tag prefix are cleared even when no
        // entry tracks them.
        if (owner == null) {
            val manager = context.getSystemService(NotificationManager::class.java)
            manager
                .activeNotifications
                .filter { it.tag?.startsWith("seclink-call:") == true }
                .forEach {
                    manager.cancel(it.tag, it.id)
                }
        }
    }

    // A distinct action per call and choice keeps the PendingIntents from
    // replacing one another.
    private fun callActivityIntent(
        context: Context,
        token: String,
        action: String,
    ): PendingIntent {
        val launchIntent =
            context.packageManager.getLaunchIntentForPackage(context.packageName)
                ?: throw IllegalStateException("Application indisponible")
        // CLEAR_TOP with SINGLE_TOP brings an existing task's activity forward instead of stacking
        // a new one.
        launchIntent
            .addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP,
            )
            .setAction("${context.packageName}.CALL.$action.$token")
            .putExtra("seclink.call.token", token)
            .putExtra("seclink.call.action", action)
        return PendingIntent.getActivity(
            context,
            0,
            launchIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    private fun createBuilder(context: Context): Notification.Builder =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, "seclink-incoming-calls")
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(context)
        }

    /**
     * Logs only in packages whose name ends in ".lab". It always returns false so that rejections
     * can return its result directly.
     */
    private fun logSkip(context: Context, reason: String): Boolean {
        if (context.packageName.endsWith(".lab")) Log.i("SecLinkIncomingCall", reason)
        return false
    }

    private fun notificationTag(token: String): String = "seclink-call:$token"

    /**
     * action stays null until the first accepted action. After that, handleAction ignores further
     * choices.
     */
    private data class Entry(
        val owner: String,
        val expires: Long,
        var action: String? = null,
    )
}
