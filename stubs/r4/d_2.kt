/* Stand-in for React Native's release levels. */
package r4

enum class d_2 {
  STABLE,
}
