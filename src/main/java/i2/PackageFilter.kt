package i2

import com.stardust.lormerex.core.pref.Pref

/** Packages whose windows the accessibility service hides: the string set pref key_blocked_packages. */
object PackageFilter {
    fun isBlocked(packageName: String) =
        Pref.get().getStringSet("key_blocked_packages", emptySet())!!.contains(packageName)
}
