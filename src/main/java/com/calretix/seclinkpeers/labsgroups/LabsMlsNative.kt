/*
 * Loads a native library and exposes one call that takes bytes and returns bytes.
 */
package com.calretix.seclinkpeers.labsgroups

object LabsMlsNative {
  init { System.loadLibrary("seclink_labs_group_engine") }
  @JvmStatic external fun call(input: ByteArray): ByteArray
}
