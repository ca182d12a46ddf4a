/* Stand-in for React Native's headless JS task settings. */
package com.facebook.react.jstasks

import com.facebook.react.bridge.WritableMap

class HeadlessJsTaskConfig(
    val taskKey: String,
    data: WritableMap,
    timeout: Long,
    allowedInForeground: Boolean,
)
