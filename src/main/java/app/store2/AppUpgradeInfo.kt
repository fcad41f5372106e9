/*
 * Holds the result of an upgrade check and works out which install path applies: silent, prompted
 * or automatic. Every derived flag is false when hasUpgrade is false.
 */
package app.store2

data class AppUpgradeInfo(
    val hasUpgrade: Boolean,
    val versionCode: Long = 0L,
    val versionName: String = "",
    val title: String = "",
    val description: String = "",
    val forceUpdate: Boolean = false,
    val allowAutoUpgrade: Boolean = true,
    val upgradeType: String = "",
    val apkUrl: String = "",
    val apkSize: Long = 0L,
    val apkMd5: String = "",
    val apkSha256: String = "",
    val minVersionCode: Long = 0L
) {
    /**
     * The type is trimmed and compared ignoring case, so " silent " also counts as SILENT.
     */
    val isSilentUpgrade: Boolean
        get() = hasUpgrade && upgradeType.trim().equals("SILENT", ignoreCase = true)

    /**
     * Any type other than MANUAL or SILENT counts as prompted, including an empty or unknown one.
     */
    val isPromptUpgrade: Boolean
        get() = hasUpgrade &&
            !upgradeType.trim().equals("MANUAL", ignoreCase = true) &&
            !upgradeType.trim().equals("SILENT", ignoreCase = true)

    val isAutoUpgradeAllowed: Boolean
        get() {
            if (!hasUpgrade) return false
            if (forceUpdate) return false

            val normalizedType = upgradeType.trim()
            if (normalizedType.equals("MANUAL", ignoreCase = true)) return false

            // NORMAL and FORCED types block automatic upgrade even when allowAutoUpgrade is true.
            // SILENT, empty or unknown types fall through to that flag.
            if (normalizedType.equals("NORMAL", ignoreCase = true) ||
                normalizedType.equals("FORCED", ignoreCase = true)
            ) {
                return false
            }

            return allowAutoUpgrade
        }
}
