/*
 * Stand-in for Expo's host parts: the application lifecycle dispatcher, the host factory and the
 * activity delegate wrapper.
 */
package X7

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import com.facebook.react.ReactPackage
import com.facebook.react.u_2
import com.facebook.react.z_2

/** Dispatches application events to Expo's modules: none are linked into this build. */
object a_2 {
  fun b(application: Application) {}

  fun c(application: Application, newConfig: Configuration) {}
}

object h_2 {
  fun b(context: Context, packages: List<ReactPackage>): z_2 = z_2(context, packages)
}

class o_2(activity: Activity, isNewArchitectureEnabled: Boolean, private val delegate: u_2) :
    u_2(activity, null) {
  override fun getMainComponentName() = delegate.getMainComponentName()
}
