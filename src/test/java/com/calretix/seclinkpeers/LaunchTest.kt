/*
 * Boots the app through its launcher intent under Robolectric. It then checks the activity that
 * starts, the host's component name and the native module names registered in the React context,
 * and that pressing back finishes the activity.
 */
package com.calretix.seclinkpeers

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
  @Test
  fun launcherIntentStartsTheAppWithItsModules() {
    val activity = TestApp.launch().get()
    // The React context must already exist once the activity is set up; otherwise the !! fails the
    // test.
    val modules = TestApp.host.currentReactContext!!.modules.keys
    println("application: ${TestApp.app.javaClass.name}")
    println("activity: ${activity.javaClass.name}")
    println("component: ${TestApp.host.component}")
    println("modules: $modules")
    assertTrue(activity is MainActivity)
    assertEquals("main", TestApp.host.component)
    assertTrue(
        modules.containsAll(
            listOf(
                "SecLinkBackgroundMessaging",
                "SecLinkCallAudio",
                "SecLinkIncomingCalls",
                "MediaGallery",
                "SecLinkLabsGroups",
            ),
        ),
    )
  }

  @Test
  fun backOnAndroid12AndLaterFinishesTheActivity() {
    val activity = TestApp.launch().get()
    @Suppress("DEPRECATION") activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }
}
