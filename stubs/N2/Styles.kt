/* Stand-in for the host's theme and loader settings. */
package N2

import android.content.Context

object b_2 {
  /** The app's theme: a framework theme without an action bar. */
  val a = android.R.style.Theme_Material_Light_NoActionBar
}

class d_2(context: Context)
