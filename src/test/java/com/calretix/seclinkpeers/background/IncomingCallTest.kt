/*
 * Tests the incoming call module and notifier. show posts a ringing notification for an accepted
 * owner, tagged "seclink-call:" plus the token under id 7303, and dismiss, clear, the end of
 * reception or a tap removes it. Taps on decline, answer or the notification body are recorded,
 * and takeActions drains them once. Foreground ringing plays through MediaPlayer while the
 * activity is in front and stops when the activity pauses or is destroyed.
 */
package com.calretix.seclinkpeers.background

import android.app.Notification
import android.app.NotificationManager
import android.media.AudioManager
import android.media.MediaPlayer
import com.calretix.seclinkpeers.MainActivity
import com.calretix.seclinkpeers.TestApp
import com.calretix.seclinkpeers.TestApp.app
import com.calretix.seclinkpeers.TestApp.call
import com.facebook.react.bridge.WritableArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class IncomingCallTest {
  private val owner = "owner-a"
  private val token = "call-token-0001-abcd"
  private val module get() = TestApp.module<IncomingCallNotificationModule>("SecLinkIncomingCalls")
  private val notifications get() = app.getSystemService(NotificationManager::class.java)!!
  private val calls get() = notifications.activeNotifications.filter { it.id == 7303 }.map { it.tag }

  /**
   * The expiry is an epoch time in milliseconds passed as a double, inMs after now; the default
   * gives a 30 second window.
   */
  private fun show(token: String = this.token, owner: String = this.owner, inMs: Long = 30_000) =
      call { module.show(owner, token, "Alice", false, System.currentTimeMillis() + inMs + 0.0, it) }

  /**
   * Each recorded action arrives as a map whose values, in order, give the token and the action
   * name.
   */
  private fun takeActions() =
      (call { module.takeActions(owner, it) } as WritableArray).map { (it as Map<*, *>).values.toList() }

  private fun callNotification(token: String = this.token) =
      notifications.activeNotifications.single { it.tag == "seclink-call:$token" }.notification

  @After fun stopReception() = TestApp.stopReception()

  @Test
  fun showPostsTheRingingCallThatDismissClearAndStopRemove() {
    TestApp.startReception(owner)
    assertEquals(true, show())
    val notification = callNotification()
    assertEquals(listOf("Refuser", "Répondre"), notification.actions.map { it.title })
    assertTrue(notification.contentIntent != null)
    assertTrue(notification.flags and Notification.FLAG_INSISTENT != 0)
    assertEquals("Alice", notification.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("SecLink", notification.publicVersion.extras.getString(Notification.EXTRA_TITLE))
    // dismiss removes this token's notification. Below, clear with only the owner removes it too,
    // and so does the end of reception.
    assertEquals(true, call { module.dismiss(owner, token, it) })
    assertEquals(emptyList<String>(), calls)

    show()
    assertEquals(true, call { module.clear(owner, it) })
    assertEquals(emptyList<String>(), calls)
    show()
    TestApp.stopReception()
    assertEquals(emptyList<String>(), calls)
  }

  @Test
  fun declineAnswerAndOpenAreRecordedAndTakenOnce() {
    TestApp.startReception(owner)
    val second = "call-token-0002-abcd"
    val third = "call-token-0003-abcd"
    listOf(token, second, third).forEach { show(it) }
    // Sending the decline PendingIntent reaches the app without any activity, and JS is told an
    // action is pending.
    callNotification().actions[0].actionIntent.send()
    TestApp.idle()
    assertTrue(TestApp.events().contains("SecLinkIncomingCallAction pending"))
    val answer = shadowOf(callNotification(second).actions[1].actionIntent).savedIntent
    // The answer intent goes to the running activity, and the open intent starts a new one.
    TestApp.launch().newIntent(answer)
    val open = shadowOf(callNotification(third).contentIntent).savedIntent
    Robolectric.buildActivity(MainActivity::class.java, open).setup()
    TestApp.idle()
    // Once handled, all three notifications are gone, and the second takeActions is empty because
    // actions are returned only once.
    assertEquals(emptyList<String>(), calls)
    assertEquals(
        setOf(listOf(token, "decline"), listOf(second, "answer"), listOf(third, "open")),
        takeActions().toSet(),
    )
    assertEquals(emptyList<List<Any?>>(), takeActions())
  }

  @Test
  fun invitationsAreVetted() {
    // show is refused before reception starts, for another owner, for a short token, for an expiry
    // already reached and for one 61 seconds ahead.
    assertEquals(false, show())
    TestApp.startReception(owner)
    assertEquals(false, show(owner = "owner-b"))
    assertEquals(false, show(token = "short"))
    assertEquals(false, show(inMs = 0))
    assertEquals(false, show(inMs = 61_000))
    (1..8).forEach { assertEquals(true, show("call-token-limit-$it")) }
    // Showing a token that is already shown again is accepted without adding a notification, while
    // a ninth new token is refused, leaving eight.
    assertEquals(true, show("call-token-limit-1"))
    assertEquals(false, show("call-token-limit-9"))
    assertEquals(8, calls.size)
  }

  @Test
  fun onlyTheFirstActionOfALiveCallCounts() {
    TestApp.startReception(owner)
    show()
    IncomingCallNotifier.handleAction(app, token, "answer")
    // Later actions on the same call are ignored; only the first one, answer, is recorded.
    IncomingCallNotifier.handleAction(app, token, "decline")
    IncomingCallNotifier.handleAction(app, token, "hangup")
    assertEquals(listOf(listOf(token, "answer")), takeActions())
    assertEquals(true, show(inMs = 200))
    // The call was shown again with a 200 ms window, so after 250 ms it has expired: the late
    // answer records nothing, and no notification remains.
    Thread.sleep(250)
    IncomingCallNotifier.handleAction(app, token, "answer")
    assertEquals(emptyList<List<Any?>>(), takeActions())
    assertEquals(emptyList<String>(), calls)
  }

  @Test
  fun foregroundRingingFollowsTheActivity() {
    val players = mutableListOf<MediaPlayer>()
    // Every created player reports a 30 second duration and is collected so the test can check
    // whether any of them is playing.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(30_000, 0) }
    ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
    app.getSystemService(AudioManager::class.java)!!.setStreamVolume(AudioManager.STREAM_RING, 5, 0)
    val expires = System.currentTimeMillis() + 30_000.0
    // Refused while no activity has been launched.
    assertEquals(false, call { module.ringForeground(owner, token, expires, it) })
    val activity = TestApp.launch()
    assertEquals(true, call { module.ringForeground(owner, token, expires, it) })
    assertTrue(players.any { it.isPlaying })
    assertEquals(true, call { module.stopForegroundRing(owner, token, it) })
    assertFalse(players.any { it.isPlaying })
    assertEquals(true, call { module.ringForeground(owner, token, expires, it) })
    // Pausing the activity stops the ring without stopForegroundRing, and destroying it after a
    // resume does the same.
    activity.pause()
    TestApp.idle()
    assertFalse(players.any { it.isPlaying })
    activity.resume()
    assertEquals(true, call { module.ringForeground(owner, token, expires, it) })
    activity.pause().stop().destroy()
    TestApp.idle()
    assertFalse(players.any { it.isPlaying })
  }
}
