/*
 * Plays the incoming-call ringtone for one call, keyed by owner and token. startRinging validates
 * the request, stays silent under a non-normal ringer mode, Do Not Disturb, or a muted or lowered
 * channel, then plays the channel sound or the default ringtone. It schedules an automatic stop at
 * expiresAt. stopRinging clears every pending timer and the current call; stopRingingIfMatches
 * lets a timer or caller stop only its own call.
 */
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
 * Holds at most one ringtone, keyed by owner and token. All callbacks run on the main looper.
 */
object IncomingCallRinger {
    private val handler = Handler(Looper.getMainLooper())
    private var ringtone: Ringtone? = null
    private var ringingOwner: String? = null
    private var ringingToken: String? = null

    fun startRinging(
        context: Context,
        owner: String,
        token: String,
        expiresAt: Long,
    ): Boolean {
        // The ring end must lie 1 ms to 60 s ahead. For example, expiresAt set 30 s from now gives
        // a delay of 30000 ms; a time already passed is rejected.
        val delay = expiresAt - System.currentTimeMillis()
        // The token must be 16 to 96 letters, digits or hyphens.
        if (
            owner.isBlank() ||
            !Regex("[a-zA-Z0-9-]{16,96}").matches(token) ||
            delay !in 1..60_000L
        ) {
            return false
        }
        // The same call again does not restart anything; it only reports whether the sound is
        // still playing.
        if (ringingOwner == owner && ringingToken == token) {
            return ringtone?.isPlaying == true
        }
        // The previous call is stopped before any further check, so even a rejected new call
        // silences it.
        stopRinging()
        val audio = context.getSystemService(AudioManager::class.java)
        val manager = context.getSystemService(NotificationManager::class.java)
        // Rings only in normal ringer mode with no interruption filter active.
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
        // A channel whose importance was lowered or whose sound was removed keeps the ringer
        // silent. A missing channel falls back to the default ringtone.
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
        // State is recorded before playback, so the scheduled stop and restart callbacks can match
        // this call.
        ringingOwner = owner
        ringingToken = token
        ringtone = next
        next.play()
        if (context.packageName.contains(".lab")) {
            Log.i("SecLinkIncomingCall", "foreground-ringing:" + next.isPlaying.toString())
        }
        // Stops automatically at expiresAt unless another call has taken over by then.
        handler.postDelayed({ stopRingingIfMatches(owner, token) }, delay)
        // Before API 28 a ringtone cannot loop, so it is restarted while the call is still ringing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            handler.postDelayed(
                { keepRingtonePlaying(owner, token, expiresAt, next) },
                1_000L,
            )
        }
        return next.isPlaying
    }

    /**
     * Stops restarting once another call takes over or expiresAt passes; otherwise it checks again
     * every second.
     */
    private fun keepRingtonePlaying(
        owner: String,
        token: String,
        expiresAt: Long,
        next: Ringtone,
    ) {
        if (
            ringingOwner != owner ||
            ringingToken != token ||
            System.currentTimeMillis() >= expiresAt
        ) {
            return
        }
        if (!next.isPlaying) next.play()
        handler.postDelayed(
            { keepRingtonePlaying(owner, token, expiresAt, next) },
            1_000L,
        )
    }

    /**
     * Lets a stale timer leave a newer call ringing.
     */
    fun stopRingingIfMatches(owner: String, token: String) {
        if (
            ringingOwner == owner && ringingToken == token
        ) {
            stopRinging()
        }
    }

    fun stopRinging() {
        // The handler belongs to this object, so this removes only the ringer's own expiry and
        // restart timers.
        handler.removeCallbacksAndMessages(null)
        ringtone?.stop()
        ringtone = null
        ringingOwner = null
        ringingToken = null
    }
}
