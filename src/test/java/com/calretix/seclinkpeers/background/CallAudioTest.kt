/*
 * Exercises the call audio module against Robolectric's audio manager, with speaker and earpiece
 * offered as communication devices before each test. The tests begin, switch and end a call's
 * audio by token, react to loss of focus, refuse a call without the activity or while the line is
 * busy, and check which counter reports reach the log. Each call resolves a status map, and the
 * tests read its "route" and "active" entries.
 */
package com.calretix.seclinkpeers.background

import android.content.ContextWrapper
import android.media.AudioDeviceInfo
import android.media.AudioManager
import com.calretix.seclinkpeers.TestApp
import com.calretix.seclinkpeers.TestApp.app
import com.calretix.seclinkpeers.TestApp.call
import com.calretix.seclinkpeers.TestApp.rejection
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

@RunWith(RobolectricTestRunner::class)
class CallAudioTest {
  private val module get() = TestApp.module<CallAudioModule>("SecLinkCallAudio")
  private val audio get() = app.getSystemService(AudioManager::class.java)!!

  private fun route(status: Any?) = (status as WritableMap)["route"]

  @Before
  fun giveTheDeviceItsSpeakerAndEarpiece() {
    // Both route targets are made available so that begin and setSpeaker can pick either one.
    shadowOf(audio).setAvailableCommunicationDevices(
        listOf(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).map {
          AudioDeviceInfoBuilder.newBuilder().setType(it).build()
        },
    )
  }

  @Test
  fun beginRoutesSetSpeakerSwitchesAndEndRestores() {
    TestApp.launch()
    assertEquals("speaker", route(call { module.begin("call-1", true, it) }))
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
    assertTrue(shadowOf(audio).lastAudioFocusRequest != null)
    assertEquals("earpiece", route(call { module.setSpeaker("call-1", false, it) }))
    assertEquals("earpiece", route(call { module.getStatus(it) }))
    val ended = call { module.end("call-1", it) } as WritableMap
    assertEquals(false, ended["active"])
    assertEquals(AudioManager.MODE_NORMAL, audio.mode)
  }

  @Test
  fun losingFocusReleasesAudioAndTellsJs() {
    TestApp.launch()
    call { module.begin("call-1", false, it) }
    // The listener from the last focus request is called directly with a permanent loss; idle then
    // lets the queued work run before the checks.
    shadowOf(audio).lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
    TestApp.idle()
    assertTrue(TestApp.events().contains("SecLinkCallAudioInterrupted {token=call-1}"))
    assertEquals(false, (call { module.getStatus(it) } as WritableMap)["active"])
    assertEquals(AudioManager.MODE_NORMAL, audio.mode)
  }

  @Test
  fun beginNeedsTheActivityAndAFreeLine() {
    assertEquals("CALL_AUDIO_FOREGROUND_REQUIRED", rejection { module.begin("call-1", true, it) })
    TestApp.launch()
    call { module.begin("call-1", true, it) }
    // Only one token holds the audio at a time, and setSpeaker from a token that does not hold it
    // is refused.
    assertEquals("CALL_AUDIO_BUSY", rejection { module.begin("call-2", true, it) })
    assertEquals("CALL_AUDIO_NOT_ACTIVE", rejection { module.setSpeaker("call-2", true, it) })
  }

  @Test
  fun countersAreLoggedOnlyByALabBuildAndOnlyWhenValid() {
    // The default package logs nothing. The wrapper below changes only the package name, so that
    // name alone is what makes the lab module log.
    module.reportCounters("audio", "connected", 1.0, 2.0, 0.0, 0.0, 0.5)
    val lab =
        object : ContextWrapper(app) {
          override fun getPackageName() = "com.calretix.seclinkpeers.lab"
        }
    val labModule = CallAudioModule(ReactApplicationContext(lab))
    // A negative last value and a NaN are each refused, so nothing is logged yet.
    labModule.reportCounters("audio", "connected", 1.0, 2.0, 0.0, 0.0, -1.0)
    labModule.reportCounters("video", "connected", 1.0, Double.NaN, 0.0, 0.0, 0.5)
    TestApp.idle()
    assertEquals(emptyList<String>(), TestApp.logs("SecLinkCallReview"))
    labModule.reportCounters("video", "connected", 1.0, 2.0, 3.0, 4.0, 0.5)
    TestApp.idle()
    // The single logged line is JSON in which the fourth number, 4.0, appears as videoReceived and
    // is written without a decimal part.
    assertTrue(TestApp.logs("SecLinkCallReview").single().contains("\"videoReceived\":4"))
  }
}
