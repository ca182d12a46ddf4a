/*
 * Exposes to React Native, under the name "SecLinkCallAudio", control of the device audio route
 * for one call at a time, identified by a token. Every state change is posted to a main-looper
 * handler, so begin, setSpeaker, end, getStatus and focus-loss handling run one after another.
 * begin saves the previous mode and speaker state, takes transient voice-communication focus,
 * switches to communication mode and selects the speaker or earpiece unless an external device is
 * active. resolveRoute then polls until the route matches before resolving the promise. release
 * restores the saved state and abandons focus; it runs on end, focus loss, start failure and
 * invalidate.
 */
package com.calretix.seclinkpeers.background

import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import org.json.JSONObject

class CallAudioModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {
    private val audio = context.getSystemService(AudioManager::class.java)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Token of the call holding audio; null means idle. release does nothing while it is null,
     * which makes repeated releases harmless.
     */
    private var owner: String? = null
    /**
     * Captured only when a new owner begins; release restores them.
     */
    private var previousMode = AudioManager.MODE_NORMAL
    private var previousSpeaker = false
    /**
     * Kept so release can abandon the same request on API 26+.
     */
    private var focus: AudioFocusRequest? = null
    /**
     * Only permanent or transient loss ends call audio; gains and duck-type losses are ignored.
     * The token is read before release clears owner, so JS learns which call was interrupted.
     */
    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        if (change != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT &&
            change != AudioManager.AUDIOFOCUS_LOSS
        ) {
            return@OnAudioFocusChangeListener
        }
        handler.post {
            val token = owner ?: return@post
            release()
            val payload = Arguments.createMap()
            payload.putString("token", token)
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit("SecLinkCallAudioInterrupted", payload)
        }
    }

    override fun getName(): String = "SecLinkCallAudio"

    /**
     * Present so the JS event emitter can subscribe; events are sent straight through
     * RCTDeviceEventEmitter.
     */
    @ReactMethod
    fun addListener(name: String) = Unit

    @ReactMethod
    fun removeListeners(count: Int) = Unit

    @ReactMethod
    fun begin(token: String, video: Boolean, promise: Promise) {
        handler.post {
            val current = owner
            // A second begin with the same token skips setup and only re-checks the route; a
            // different token is rejected while a call is active.
            if (current != null && current != token) {
                promise.reject("CALL_AUDIO_BUSY", "Un autre appel utilise le son.")
                return@post
            }
            // Rejects when no activity is attached to the React context.
            if (context.currentActivity == null) {
                promise.reject(
                    "CALL_AUDIO_FOREGROUND_REQUIRED",
                    "Ouvrez SecLink pour répondre.",
                )
                return@post
            }
            try {
                if (owner == null) {
                    previousMode = audio.mode
                    previousSpeaker = audio.isSpeakerphoneOn
                    // Owner is set before focus is requested, so any later failure goes through
                    // release, which restores mode and speaker state.
                    owner = token
                    val accepted =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            val request =
                                AudioFocusRequest.Builder(
                                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
                                ).setAudioAttributes(
                                    AudioAttributes.Builder()
                                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                        .build(),
                                )
                                    .setOnAudioFocusChangeListener(focusListener, handler)
                                    .build()
                            focus = request
                            audio.requestAudioFocus(request)
                        } else {
                            @Suppress("DEPRECATION")
                            audio.requestAudioFocus(
                                focusListener,
                                AudioManager.STREAM_VOICE_CALL,
                                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
                            )
                        }
                    // The throw lands in the catch below, which releases the partial setup.
                    if (accepted != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        throw IllegalStateException("Son occupé par une autre application.")
                    }
                    audio.mode = AudioManager.MODE_IN_COMMUNICATION
                    context.currentActivity?.volumeControlStream = AudioManager.STREAM_VOICE_CALL
                    // When a headset, Bluetooth or USB device is already active, the route is left
                    // alone. Otherwise video picks the speaker and audio-only picks the earpiece.
                    if (!isExternal(routeType())) select(video)
                }
                // With an external route the wanted value is null and the promise resolves at
                // once. Otherwise it waits until the speaker state equals video.
                resolveRoute(
                    token,
                    if (isExternal(routeType())) null else video,
                    promise,
                )
            } catch (error: Exception) {
                release()
                promise.reject("CALL_AUDIO_START_FAILED", error.message, error)
            }
        }
    }

    @ReactMethod
    fun setSpeaker(token: String, enabled: Boolean, promise: Promise) {
        handler.post {
            // Only the owning call may change the route.
            if (owner != token) {
                promise.reject("CALL_AUDIO_NOT_ACTIVE", "Aucun appel actif.")
                return@post
            }
            try {
                select(enabled)
                resolveRoute(token, enabled, promise)
            } catch (error: Exception) {
                promise.reject("CALL_AUDIO_ROUTE_FAILED", error.message, error)
            }
        }
    }

    @ReactMethod
    fun end(token: String, promise: Promise) {
        handler.post {
            // A non-owning token changes nothing, but still receives the current status.
            if (owner == token) release()
            promise.resolve(status())
        }
    }

    @ReactMethod
    fun getStatus(promise: Promise) {
        handler.post { promise.resolve(status()) }
    }

    // Call statistics are only logged in lab builds.
    @ReactMethod
    fun reportCounters(
        kind: String,
        state: String,
        audioSent: Double,
        audioReceived: Double,
        videoSent: Double,
        videoReceived: Double,
        energy: Double,
    ) {
        if (!context.packageName.contains(".lab")) return
        if (kind !in setOf("audio", "video")) return
        if (state !in setOf("new", "connecting", "connected", "disconnected", "failed", "closed")) {
            return
        }
        // This return leaves reportCounters itself, so one negative or non-finite value drops the
        // whole report.
        listOf(audioSent, audioReceived, videoSent, videoReceived, energy).forEach { value ->
            if (!value.isFinite() || value < 0) return
        }
        // Posted so the route and mode are read on the main thread, like every other access to
        // AudioManager here.
        handler.post {
            Log.i(
                "SecLinkCallReview",
                "[CallReview] " + JSONObject()
                    .put("kind", kind)
                    .put("state", state)
                    .put("audioSent", audioSent)
                    .put("audioReceived", audioReceived)
                    .put("videoSent", videoSent)
                    .put("videoReceived", videoReceived)
                    .put("audioEnergy", energy)
                    .put("speakerOn", routeType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
                    .put("mode", audio.mode),
            )
        }
    }

    private fun select(speaker: Boolean) {
        // API 31+ takes the first available communication device of the wanted type and throws if
        // there is none or Android refuses it. Older versions stop Bluetooth SCO first, so the
        // speakerphone flag decides the route.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val type =
                if (speaker) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
            val device = audio.availableCommunicationDevices.firstOrNull { it.type == type }
                ?: throw IllegalStateException("Sortie audio indisponible sur cet appareil.")
            if (!audio.setCommunicationDevice(device)) {
                throw IllegalStateException("Android a refusé la sortie audio.")
            }
            return
        }
        if (audio.isBluetoothScoOn) {
            audio.stopBluetoothSco()
            audio.isBluetoothScoOn = false
        }
        @Suppress("DEPRECATION")
        audio.isSpeakerphoneOn = speaker
    }

    /**
     * owner is cleared first, so a second call returns at once. Restore failures are only logged;
     * the module is idle either way.
     */
    private fun release() {
        owner ?: return
        owner = null
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audio.clearCommunicationDevice()
            } else {
                @Suppress("DEPRECATION")
                audio.isSpeakerphoneOn = previousSpeaker
            }
            audio.mode = previousMode
            context.currentActivity?.volumeControlStream = AudioManager.USE_DEFAULT_STREAM_TYPE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                focus?.let { audio.abandonAudioFocusRequest(it) }
            } else {
                @Suppress("DEPRECATION")
                audio.abandonAudioFocus(focusListener)
            }
            focus = null
        } catch (_: Exception) {
            Log.w("SecLinkCallAudio", "Audio route cleanup failed")
        }
    }

    /**
     * Runs when the React context is torn down, so a live call does not leave the device in
     * communication mode.
     */
    override fun invalidate() {
        handler.post { release() }
        super.invalidate()
    }

    /**
     * Polls every 100 ms. With the default 20 attempts, a route that never changes is rejected
     * after 20 delayed checks, about 2 s. A call that ends or changes owner during polling rejects
     * with CALL_AUDIO_CANCELLED.
     */
    private fun resolveRoute(
        token: String,
        wanted: Boolean?,
        promise: Promise,
        attempts: Int = 20,
    ) {
        if (owner != token) {
            promise.reject("CALL_AUDIO_CANCELLED", "Appel terminé.")
            return
        }
        if (wanted == null || (routeType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) == wanted) {
            promise.resolve(status())
            return
        }
        if (attempts <= 0) {
            promise.reject(
                "CALL_AUDIO_ROUTE_TIMEOUT",
                "La sortie audio n’a pas changé.",
            )
            return
        }
        handler.postDelayed({ resolveRoute(token, wanted, promise, attempts - 1) }, 100L)
    }

    /**
     * API 31+ reports the chosen communication device, or TYPE_UNKNOWN if none is set. Older
     * versions infer the route from legacy flags in priority order: speaker, Bluetooth SCO, wired
     * headset, then earpiece.
     */
    private fun routeType(): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return audio.communicationDevice?.type ?: AudioDeviceInfo.TYPE_UNKNOWN
        }
        return when {
            @Suppress("DEPRECATION") audio.isSpeakerphoneOn ->
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
            @Suppress("DEPRECATION") audio.isBluetoothScoOn ->
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO
            @Suppress("DEPRECATION") audio.isWiredHeadsetOn ->
                AudioDeviceInfo.TYPE_WIRED_HEADSET
            else -> AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
        }
    }

    private fun isExternal(type: Int): Boolean =
        type in
            setOf(
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                AudioDeviceInfo.TYPE_BLE_HEADSET,
                AudioDeviceInfo.TYPE_BLE_SPEAKER,
                AudioDeviceInfo.TYPE_WIRED_HEADSET,
                AudioDeviceInfo.TYPE_USB_HEADSET,
                AudioDeviceInfo.TYPE_USB_DEVICE,
            )

    /**
     * Types that are neither built-in nor external, such as TYPE_UNKNOWN, are reported as
     * "system".
     */
    private fun status() =
        Arguments.createMap().apply {
            val type = routeType()
            putString(
                "route",
                when {
                    type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker"
                    type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "earpiece"
                    isExternal(type) -> "external"
                    else -> "system"
                },
            )
            putBoolean(
                "speakerOn",
                type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
            )
            putBoolean("active", owner != null)
            putInt("mode", audio.mode)
        }
}
