/*
 * Registers this package's four native modules with React Native, one instance of each per
 * application context. The package supplies no view managers.
 */
package com.calretix.seclinkpeers.background

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class BackgroundMessagingPackage : ReactPackage {
    override fun createNativeModules(
        context: ReactApplicationContext,
    ): List<NativeModule> =
        listOf(
            BackgroundMessagingModule(context),
            CallAudioModule(context),
            IncomingCallNotificationModule(context),
            MediaGalleryModule(context),
        )

    override fun createViewManagers(
        context: ReactApplicationContext,
    ): List<ViewManager<*, *>> = emptyList()
}
