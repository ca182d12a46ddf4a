/*
 * Drives the background messaging module as JS would, through TestApp promises, and checks
 * consent, service start and stop, notifications, broadcasts and logged JS events. Most tests call
 * TestApp.startReception, which grants notifications, launches the activity, enables and starts
 * the owner, then runs the service's create and start command. The @After hook destroys that
 * service so no test inherits a running one. Notifications are told apart by their tag and id
 * pairs.
 */
package com.calretix.seclinkpeers.background

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import com.calretix.seclinkpeers.TestApp
import com.calretix.seclinkpeers.TestApp.app
import com.calretix.seclinkpeers.TestApp.call
import com.calretix.seclinkpeers.TestApp.rejection
import com.facebook.react.bridge.WritableMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class BackgroundMessagingTest {
  private val owner = "owner-a"
  /**
   * A getter, so each use fetches the module again from the started host.
   */
  private val module get() = TestApp.module<BackgroundMessagingModule>("SecLinkBackgroundMessaging")
  private val notifications get() = app.getSystemService(NotificationManager::class.java)!!
  private val tags get() = notifications.activeNotifications.map { it.tag to it.id }

  @After fun stopReception() = TestApp.stopReception()

  @Test
  fun consentIsEnabledReadDeclinedAndDisabled() {
    TestApp.launch()
    // No notification permission is granted in this test: enabling consent needs only the launched
    // activity.
    assertEquals(true, call { module.enable(owner, it) })
    assertEquals("accepted", call { module.getConsent(owner, it) })
    assertTrue(ConsentStore.isAuthorized(app))
    assertEquals(true, call { module.decline(owner, it) })
    assertEquals("declined", call { module.getConsent(owner, it) })
    // Declining the owner that was accepted also switches the feature off.
    assertFalse(ConsentStore.isEnabled(app))
    assertEquals(true, call { module.enable(owner, it) })
    // disable takes no owner, yet afterwards the earlier owner reads as declined and authorization
    // is gone.
    assertEquals(true, call { module.disable(it) })
    assertEquals("declined", call { module.getConsent(owner, it) })
    assertFalse(ConsentStore.isAuthorized(app))
  }

  @Test
  fun consentRules() {
    TestApp.grantNotifications()
    TestApp.launch()
    call { module.enable(owner, it) }
    // Declining another owner records that choice alone.
    call { module.decline("owner-b", it) }
    assertTrue(ConsentStore.isAuthorized(app))
    assertEquals("declined", ConsentStore.getChoice(app, "owner-b"))
    // Only an accepted owner can be activated.
    assertEquals("BACKGROUND_START_FAILED", rejection { module.start("owner-b", it) })
    // Suspending keeps the owner but not the authorization.
    call { module.suspend(it) }
    assertEquals(owner, ConsentStore.getOwner(app))
    assertTrue(ConsentStore.isEnabled(app))
    assertFalse(ConsentStore.isAuthorized(app))
  }

  @Test
  fun startIsRefusedWithoutTheActivityOrTheNotificationPermission() {
    // With no activity launched, start and enable are both refused with this code, ahead of the
    // missing notification permission.
    assertEquals("BACKGROUND_ACTIVITY_REQUIRED", rejection { module.start(owner, it) })
    assertEquals("BACKGROUND_ACTIVITY_REQUIRED", rejection { module.enable(owner, it) })
    TestApp.launch()
    call { module.enable(owner, it) }
    // Consent alone does not let start through when notification permission was never granted, and
    // no service intent is queued.
    assertEquals("BACKGROUND_NOTIFICATIONS_REQUIRED", rejection { module.start(owner, it) })
    assertNull(shadowOf(app).nextStartedService)
  }

  @Test
  fun startRunsTheServiceAndStopEndsIt() {
    val service = TestApp.startReception(owner)
    // This is the notification the service passed to startForeground during the start command run
    // by startReception.
    val foreground = shadowOf(service).lastForegroundNotification
    assertEquals("Désactiver", foreground.actions.single().title)
    assertTrue(foreground.flags and Notification.FLAG_ONGOING_EVENT != 0)
    val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
    assertEquals(1, shadowOf(connectivity).networkCallbacks.size)
    assertTrue(TestApp.logs("ReactNative").contains("Headless task SecLinkMessaging started"))
    val status = call { module.getStatus(it) } as WritableMap
    assertEquals(true, status["running"])
    assertEquals(true, status["enabled"])
    assertEquals(owner, status["owner"])
    assertEquals(true, status["authorized"])
    assertEquals(true, status["notificationsEnabled"])

    // stop resolves true and queues a stop request, but the service object is only destroyed by
    // stopReception. After that, the status reports not running and the stopped event has been
    // logged.
    assertEquals(true, call { module.stop(it) })
    assertEquals(
        BackgroundMessagingService::class.java.name,
        shadowOf(app).nextStoppedService.component!!.className,
    )
    TestApp.stopReception()
    assertEquals(false, (call { module.getStatus(it) } as WritableMap)["running"])
    assertTrue(TestApp.events().contains("SecLinkRuntime stopped"))
  }

  @Test
  fun theNotificationsDisableActionTurnsReceptionOff() {
    val service = TestApp.startReception(owner)
    // The saved intent behind the single action's PendingIntent is replayed into onStartCommand
    // with start id 2, as a tap on the action would deliver it.
    val disable = shadowOf(service).lastForegroundNotification.actions.single().actionIntent
    service.onStartCommand(shadowOf(disable).savedIntent, 0, 2)
    assertFalse(ConsentStore.isEnabled(app))
    assertTrue(TestApp.events().contains("SecLinkRuntime disabled"))
    assertTrue(shadowOf(service).isStoppedBySelf)
  }

  @Test
  fun aValidatedNetworkIsSignalled() {
    TestApp.startReception(owner)
    val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    // Giving the active network the validated capability notifies the registered callback, and
    // idle runs the main looper so the event is logged before the check.
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    TestApp.idle()
    assertTrue(TestApp.events().contains("SecLinkRuntime network"))
  }

  @Test
  fun bootAndUpdateResumeOnlyAuthorizedReception() {
    app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
    TestApp.idle()
    assertNull(shadowOf(app).nextStartedService)
    ConsentStore.acceptOwner(app, owner)
    // Called directly with an unrelated action, the receiver starts nothing, even though an owner
    // is now accepted.
    BackgroundMessagingBootReceiver().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
    assertNull(shadowOf(app).nextStartedService)
    for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED)) {
      // Each broadcast is addressed to the app's package. nextStartedService removes the intent it
      // returns, so every pass checks a fresh start.
      app.sendBroadcast(Intent(action).setPackage(app.packageName))
      TestApp.idle()
      assertEquals(
          BackgroundMessagingService::class.java.name,
          shadowOf(app).nextStartedService.component!!.className,
      )
    }
  }

  @Test
  fun messageNotificationsArePostedReplacedAndCleared() {
    TestApp.startReception(owner)
    // Both calls succeed, and the second replaces the first: the count shown is 2, from the latest
    // 2.7, not 25000.
    assertEquals(true, call { module.notifyUnread(owner, "peer", "Alice", 25000.0, "Salut", it) })
    assertEquals(true, call { module.notifyUnread(owner, "peer", "Alice", 2.7, "Salut", it) })
    val unread = notifications.activeNotifications.single { it.id == 7302 }
    assertTrue(unread.tag.matches(Regex("seclink-unread:[0-9a-f]{64}")))
    assertEquals(2, unread.notification.number)
    // The public version, used on a locked screen, has the app name as its title and none of the
    // message text.
    val lockScreen = unread.notification.publicVersion.extras
    assertEquals("SecLink", lockScreen.getString(Notification.EXTRA_TITLE))
    assertFalse(lockScreen.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Salut"))
    assertEquals(true, call { module.notifyActivity(owner, "peer", "poll", "close", it) })
    // The activity notification's tag is the whole unread tag plus the kind, under its own id
    // 7304.
    assertEquals(
        "seclink-activity:${unread.tag}:poll",
        notifications.activeNotifications.single { it.id == 7304 }.tag,
    )
    assertEquals(true, call { module.notifyReceived(it) })
    // notifyReceived posts an untagged notification under the same id 7302.
    assertTrue(tags.contains(null to 7302))

    assertEquals(true, call { module.clearUnread(owner, "peer", it) })
    assertFalse(tags.contains(unread.tag to 7302))
    call { module.suspend(it) }
    // After the peer is cleared and reception is suspended, id 7301 is the only one left: the
    // untagged 7302 and the activity notification are gone.
    assertEquals(listOf(7301), tags.map { it.second })
  }

  @Test
  fun messageNotificationsResolveFalseWhenNotAllowed() {
    assertEquals(false, call { module.notifyReceived(it) })
    TestApp.startReception(owner)
    assertEquals(false, call { module.notifyUnread("owner-b", "peer", "Bob", 1.0, "", it) })
    // Each call breaks one rule: an owner that is not accepted, a blank peer, a zero count, an
    // action other than "close", or a 129-character peer.
    assertEquals(false, call { module.notifyUnread(owner, " ", "Bob", 1.0, "", it) })
    assertEquals(false, call { module.notifyUnread(owner, "peer", "Bob", 0.0, "", it) })
    assertEquals(false, call { module.notifyActivity(owner, "peer", "poll", "delete", it) })
    assertEquals(false, call { module.notifyActivity(owner, "p".repeat(129), "poll", "close", it) })
    assertEquals(listOf(7301), tags.map { it.second })
  }

  @Test
  fun settingsScreensAreOpened() {
    assertEquals(true, call { module.openBatterySettings(it) })
    assertEquals(
        Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
        shadowOf(app).nextStartedActivity.action,
    )
    // nextStartedActivity removes the intent it returns, so each check sees its own settings
    // intent.
    assertEquals(true, call { module.openNotificationSettings(it) })
    val screen = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, screen.action)
    assertEquals(app.packageName, screen.getStringExtra(Settings.EXTRA_APP_PACKAGE))
  }
}
