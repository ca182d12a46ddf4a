/*
 * Stores background-messaging consent in private SharedPreferences: a choice per owner, plus the
 * active owner, an enabled flag and an authorized flag. Every write uses synchronous `commit`
 * wrapped in `check`, so a failed write throws instead of passing silently. `acceptOwner` and
 * `activate` make an owner active. Declining clears the flags only for the active owner, and
 * revoking clears authorization alone.
 */
package com.calretix.seclinkpeers.background

import android.content.Context

object ConsentStore {
    private fun prefs(context: Context) =
        context.getSharedPreferences("seclink-background-consent", Context.MODE_PRIVATE)

    fun acceptOwner(context: Context, owner: String) {
        require(owner.isNotBlank())
        check(
            prefs(context).edit()
                .putString("choice:$owner", "accepted")
                .putString("owner", owner)
                .putBoolean("enabled", true)
                .putBoolean("authorized", true)
                .commit(),
        )
    }

    /**
     * When no owner is stored, getOwner returns "" and the require in declineOwner throws.
     */
    fun declineCurrentOwner(context: Context) = declineOwner(context, getOwner(context))

    fun declineOwner(context: Context, owner: String) {
        require(owner.isNotBlank())
        val editor =
            prefs(context).edit()
                .putString("choice:$owner", "declined")
        // Declining any other owner only records the choice and leaves the active session's flags
        // alone.
        if (getOwner(context) == owner) {
            editor.putBoolean("enabled", false).putBoolean("authorized", false)
        }
        check(editor.commit())
    }

    fun getChoice(context: Context, owner: String): String =
        when {
            owner.isBlank() -> "unknown"
            else -> prefs(context).getString("choice:$owner", null)
                ?: if (getOwner(context) == owner && isEnabled(context)) {
                    "accepted"
                } else {
                    "unknown"
                }
        }

    fun isEnabled(context: Context): Boolean = prefs(context).getBoolean("enabled", false)

    /**
     * All three must hold: enabled, a non-empty owner and the authorized flag.
     */
    fun isAuthorized(context: Context): Boolean =
        isEnabled(context) &&
            getOwner(context).isNotEmpty() &&
            prefs(context).getBoolean("authorized", false)

    fun getOwner(context: Context): String = prefs(context).getString("owner", "").orEmpty()

    fun activate(context: Context, owner: String) {
        // Only an owner whose choice reads "accepted" can be activated. Anything else throws
        // IllegalStateException.
        check(getChoice(context, owner) == "accepted")
        check(
            prefs(context).edit()
                .putString("owner", owner)
                .putBoolean("enabled", true)
                .putBoolean("authorized", true)
                .commit(),
        )
    }

    fun revokeAuthorization(context: Context) {
        // The owner and enabled flag are kept, so isAuthorized turns false until acceptOwner or
        // activate runs.
        check(prefs(context).edit().putBoolean("authorized", false).commit())
    }
}
