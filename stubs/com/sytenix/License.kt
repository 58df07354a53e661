/*
 * Stand-in for the mapping SDK's license types. A license only holds the values it is given.
 * LicenseKey.create stands in for the license server, which always refuses: it never makes a key.
 */
package com.sytenix

public class License(public val status: LicenseStatus, public val level: LicenseLevel, public val type: LicenseType)

public enum class LicenseStatus { Invalid, Valid }

public enum class LicenseLevel { Developer, Lite, Basic, Standard, Advanced }

public enum class LicenseType { Developer, LicenseKey }

public class LicenseKey private constructor(public val license: License) {
    public companion object {
        /** No license server is reachable from this stand-in, so every key is refused. */
        @JvmStatic public fun create(key: String): LicenseKey? = null
    }
}
