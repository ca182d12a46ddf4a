package com.calretix.seclinkpeers.background

import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * Holds at most one ringtone, keyed by account and capability. All callbacks run on the main
 * looper.
 */
object IncomingCallRinger {
    private val handler = Handler(Looper.getMainLooper())
    private var ringtone: Ringtone? = null
    private var ringingAccount: String? = null
    private var ringingCapability: String? = null

    fun startRinging(
        context: Context,
        account: String,
        capability: String,
        ringUntil: Long,
    ): Boolean {
        // The ring end must lie 1 ms to 60 s ahead. For example, ringUntil set 30 s from now gives
        // a delay of 30000 ms; a time already passed is rejected.
        val delay = ringUntil - System.currentTimeMillis()
        if (
            account.isBlank() ||
            !Regex("[a-zA-Z0-9-]{16,96}").matches(capability) ||
            delay !in 1..60_000L
        ) {
            return false
        }
        // A duplicate request does not restart the sound. It returns whether the sound is still
        // playing.
        if (ringingAccount == account && ringingCapability == capability) {
            return ringtone?.isPlaying == true
        }
        stopRinging()
        val audio = context.getSystemService(AudioManager::class.java)
        val manager = context.getSystemService(NotificationManager::class.java)
        // Silent or vibrate mode, Do Not Disturb and disabled notifications all suppress ringing.
        if (
            !manager.areNotificationsEnabled() ||
            audio.ringerMode != AudioManager.RINGER_MODE_NORMAL ||
            manager.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL
        ) {
            return false
        }
        val channel =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.getNotificationChannel("seclink-incoming-calls")
            } else {
                null
            }
        // When the channel exists, its importance and sound decide. When it is missing, the
        // default ringtone is used.
        if (
            channel != null &&
            (
                channel.importance < NotificationManager.IMPORTANCE_DEFAULT ||
                    channel.sound == null
            )
        ) {
            return false
        }
        val sound =
            channel?.sound
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                ?: return false
        val next = RingtoneManager.getRingtone(context, sound) ?: return false
        next.audioAttributes =
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            @Suppress("DEPRECATION")
            next.isLooping = true
        }
        ringingAccount = account
        ringingCapability = capability
        ringtone = next
        next.play()
        if (context.packageName.contains(".lab")) {
            Log.i("SecLinkIncomingCall", "foreground-ringing:" + next.isPlaying.toString())
        }
        // Stops automatically at ringUntil unless another call has taken over by then.
        handler.postDelayed({ stopRingingIfMatches(account, capability) }, delay)
        // Before API 28 a ringtone cannot loop, so it is restarted while the call is still ringing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            handler.postDelayed(
                { keepRingtonePlaying(account, capability, ringUntil, next) },
                1_000L,
            )
        }
        return next.isPlaying
    }

    private fun keepRingtonePlaying(
        account: String,
        capability: String,
        ringUntil: Long,
        next: Ringtone,
    ) {
        if (
            ringingAccount != account ||
            ringingCapability != capability ||
            System.currentTimeMillis() >= ringUntil
        ) {
            return
        }
        if (!next.isPlaying) next.play()
        handler.postDelayed(
            { keepRingtonePlaying(account, capability, ringUntil, next) },
            1_000L,
        )
    }

    fun stopRingingIfMatches(account: String, capability: String) {
        if (
            ringingAccount == account && ringingCapability == capability
        ) {
            stopRinging()
        }
    }

    fun stopRinging() {
        // Removes every pending stop and keep-alive callback, including those scheduled for
        // earlier calls.
        handler.removeCallbacksAndMessages(null)
        ringtone?.stop()
        ringtone = null
        ringingAccount = null
        ringingCapability = null
    }
}
