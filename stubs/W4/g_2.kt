/* Stand-in for the host's native loader: there are no host libraries to load. */
package W4

import N2.d_2

object g_2 {
  fun g(config: d_2) {}
}
