/*
 * Checks two sets of helpers: the list reverser, and objects that each return a Kotlin type when
 * invoked with no arguments. Each provider is compared with typeOf for exactly one type, so a
 * provider that changes type or nullability fails here.
 */
package app

import app.reflection.DeletingOptionsClass
import app.reflection.DownloadOptionsLegacyClass
import app.reflection.FileSystemUploadOptionsClass
import app.reflection.RelocatingOptionsClass
import app.reflection.RelocatingOptionsClassSecond
import app.reflection.StringClass
import app.reflection.StringClassFifth
import app.reflection.StringClassFourth
import app.reflection.StringClassSecond
import app.reflection.StringClassThird
import app.reflection.StringNullableType
import app.reflection.StringTypeAlt
import app.utils.ListReverser
import expo.modules.filesystem.legacy.DeletingOptions
import expo.modules.filesystem.legacy.DownloadOptionsLegacy
import expo.modules.filesystem.legacy.FileSystemUploadOptions
import expo.modules.filesystem.legacy.RelocatingOptions
import kotlin.reflect.typeOf
import org.junit.Assert.assertEquals
import org.junit.Test

class HelpersTest {
  @Test
  fun listReverserReversesInPlace() {
    // The list is declared as List but built mutable, so reading the same reference afterwards
    // shows the reversal happened in place rather than in a returned copy.
    val list: List<Int> = mutableListOf(1, 2, 3)
    with(ListReverser) { list.reverse() }
    assertEquals(listOf(3, 2, 1), list)
  }

  @Test
  fun typeProvidersGiveTheirTypes() {
    listOf(StringClass, StringClassSecond, StringClassThird, StringClassFourth, StringClassFifth)
        .forEach { assertEquals(typeOf<String>(), it()) }
    // These two must give the nullable String type, which typeOf<String>() does not equal.
    listOf(StringNullableType, StringTypeAlt).forEach { assertEquals(typeOf<String?>(), it()) }
    assertEquals(typeOf<DeletingOptions>(), DeletingOptionsClass())
    assertEquals(typeOf<DownloadOptionsLegacy>(), DownloadOptionsLegacyClass())
    assertEquals(typeOf<FileSystemUploadOptions>(), FileSystemUploadOptionsClass())
    assertEquals(typeOf<RelocatingOptions>(), RelocatingOptionsClass())
    assertEquals(typeOf<RelocatingOptions>(), RelocatingOptionsClassSecond())
  }
}
