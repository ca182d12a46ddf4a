/*
 * Tests the lab groups module through JS-style promises. It covers vault sealing, opening and
 * digest, the invoke entry point and its size limit, and group notifications, which need
 * background messaging consent from the same owner.
 */
package com.calretix.seclinkpeers.labsgroups

import android.app.NotificationManager
import com.calretix.seclinkpeers.TestApp
import com.calretix.seclinkpeers.TestApp.app
import com.calretix.seclinkpeers.TestApp.call
import com.calretix.seclinkpeers.TestApp.rejection
import com.calretix.seclinkpeers.background.BackgroundMessagingModule
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LabsGroupsTest {
  private val module get() = TestApp.module<LabsGroupsModule>("SecLinkLabsGroups")
  /**
   * A 32-byte key holding bytes 0 to 31, base64 encoded; otherKey is a different 32-byte key.
   */
  private val key = Base64.getEncoder().encodeToString(ByteArray(32) { it.toByte() })
  private val otherKey = Base64.getEncoder().encodeToString(ByteArray(32))

  @Test
  fun vaultSealsOpensAndDigests() {
    val sealed = call { module.vaultEncrypt("bonjour", key, it) } as String
    // Sealing the same text twice must give different results.
    assertNotEquals(sealed, call { module.vaultEncrypt("bonjour", key, it) })
    assertEquals("bonjour", call { module.vaultDecrypt(sealed, key, it) })
    assertEquals(
        "2bb80d537b1da3e38bd30361aa855686bde0eacd7162fef6a25fe97bf527a25b",
        call { module.vaultDigest("secret", it) },
    )
  }

  @Test
  fun vaultRefusesAWrongKeyOrAlteredValue() {
    val sealed = Base64.getDecoder().decode(call { module.vaultEncrypt("bonjour", key, it) } as String)
    val encoded = Base64.getEncoder().encodeToString(sealed)
    assertEquals("GROUP_LABS_CRYPTO", rejection { module.vaultDecrypt(encoded, otherKey, it) })
    // Changing the last byte of the sealed data must make opening fail, just as the wrong key
    // does.
    sealed[sealed.size - 1] = (sealed.last() + 1).toByte()
    val altered = Base64.getEncoder().encodeToString(sealed)
    assertEquals("GROUP_LABS_CRYPTO", rejection { module.vaultDecrypt(altered, key, it) })
    // This base64 key is eight characters long, so it decodes to at most six bytes and is refused
    // as a key.
    assertEquals("GROUP_LABS_CRYPTO", rejection { module.vaultEncrypt("bonjour", "c2hvcnQ=", it) })
  }

  @Test
  fun invokeReachesTheMlsEngine() {
    assertEquals("{\"op\":\"welcome\"}", call { module.invoke("{\"op\":\"welcome\"}", it) })
    // An input of 9 × 1024 × 1024 + 1 = 9,437,185 characters is refused as too large.
    assertEquals("GROUP_LABS_SIZE", rejection { module.invoke("x".repeat(9 * 1024 * 1024 + 1), it) })
  }

  @Test
  fun notifyGroupPostsForTheConsentingOwnerOnly() {
    val group = "0123456789abcdef0123456789abcdef"
    assertEquals(false, call { module.notifyGroup("owner-a", group, it) })
    TestApp.launch()
    val background = TestApp.module<BackgroundMessagingModule>("SecLinkBackgroundMessaging")
    call { background.enable("owner-a", it) }
    // Once owner-a has enabled background messaging, the notification is posted with the group
    // string's hashCode as its id.
    assertEquals(true, call { module.notifyGroup("owner-a", group, it) })
    val posted = app.getSystemService(NotificationManager::class.java)!!.activeNotifications.single()
    assertEquals(group.hashCode(), posted.id)
    assertEquals(false, call { module.notifyGroup("owner-b", group, it) })
    // A group id in the wrong form is rejected with a code rather than answered false.
    assertEquals("GROUP_LABS_SCOPE", rejection { module.notifyGroup("owner-a", "ABC", it) })
  }
}
