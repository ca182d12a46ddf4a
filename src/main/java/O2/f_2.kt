/*
 * The app's own package: registers the lab groups module with React Native. It supplies no view
 * managers.
 */
package O2

import com.calretix.seclinkpeers.labsgroups.LabsGroupsModule
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class f_2 : ReactPackage {
    override fun createNativeModules(
        context: ReactApplicationContext,
    ): List<NativeModule> = listOf(LabsGroupsModule(context))

    override fun createViewManagers(
        context: ReactApplicationContext,
    ): List<ViewManager<*, *>> = emptyList()
}
