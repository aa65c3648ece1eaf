/*
 * Holds one process-wide fingerprint string, which only initFingerprint can set.
 */
package com.stardust.lormerex.engine.encryption

class ScriptEncryption {
    companion object {
        @JvmStatic
        var fingerprint: String? = null
            private set

        fun initFingerprint(fingerprint: String) {
            this.fingerprint = fingerprint
        }
    }
}
