/*
 * Finds a device MAC address by trying several sources in a fixed order and returning the first
 * valid one. getMacAddress tries sorted /sys/class/net directories of physical-looking interfaces,
 * then fixed interface names, then system properties read by reflection, then NetworkInterface
 * enumeration, then two sysfs key files. getWifiMacAddress follows a separate wlan-only path that
 * ends with WifiManager. Every candidate passes through normalizeMac, which returns PLACEHOLDER
 * for anything invalid, and callers compare against PLACEHOLDER to decide whether to move on. The
 * object keeps no mutable state.
 */
package app.device

import android.content.Context
import android.net.wifi.WifiManager
import java.io.File
import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale

/**
 * 依次从 sysfs、系统属性、网络接口和系统文件中读取 MAC 地址，
 * 均无有效结果时返回占位符。
 */
object MacAddressReader {
    /** 无有效 MAC 时返回的占位符 */
    private const val PLACEHOLDER = "\u2014"

    private val IPV4_REGEX = Regex("^((25[0-5]|2[0-4]\\d|[01]?\\d\\d?)\\.){3}(25[0-5]|2[0-4]\\d|[01]?\\d\\d?)$")
    /**
     * Matches only six uppercase hex pairs joined by colons, so input must be uppercased and have
     * dashes replaced before matching.
     */
    private val MAC_REGEX = Regex("^([0-9A-F]{2}:){5}[0-9A-F]{2}$")
    private val VIRTUAL_INTERFACES = setOf("lo", "dummy0", "sit0", "ip6tnl0", "ifb0", "ifb1")
    private val IGNORED_PREFIXES = listOf(
        "wlan", "p2p", "ap", "swlan", "rmnet", "ccmni", "tun", "tap", "dummy", "sit"
    )
    /**
     * These are opened by exact name even when listing /sys/class/net returned null and the scan
     * saw no directories.
     */
    private val FALLBACK_INTERFACES = listOf("eth0", "eth1", "eth2", "en0", "enet0")
    /**
     * Read in this order, and the first key whose value normalizes to a valid MAC wins.
     */
    private val MAC_PROPERTY_KEYS = listOf(
        "ro.boot.mac",
        "ro.boot.ethernet-mac",
        "ro.boot.ethaddr",
        "persist.sys.ethernet.mac",
        "ro.mac",
        "vendor.ethernet.mac",
        "sys.eth.mac",
        "ro.vendor.ethernet.mac"
    )

    /** 不依赖 WifiManager 的 sysfs 兜底地址 */
    private fun readSysFileMac(): String? {
        val paths = listOf("/sys/class/efuse/mac", "/sys/class/unifykeys/read")
        for (path in paths) {
            // A missing or unreadable file yields an empty string, which normalizes to
            // PLACEHOLDER, so the next path is tried.
            val content = runCatching { File(path).readText() }.getOrNull().orEmpty()
            val normalized = normalizeMac(content)
            if (normalized != PLACEHOLDER) return normalized
        }
        return null
    }

    /** 基于 NetworkInterface 名称前缀的兜底查询 */
    private fun macOfInterface(name: String): String? {
        val interfaces = runCatching { Collections.list(NetworkInterface.getNetworkInterfaces()) }
            .getOrNull() ?: return null
        for (networkInterface in interfaces) {
            // This is a prefix match, so "wlan" matches both wlan0 and wlan1, and the first valid
            // one in enumeration order wins.
            if (!networkInterface.name.startsWith(name, ignoreCase = true)) continue
            val bytes = runCatching { networkInterface.hardwareAddress }.getOrNull() ?: continue
            if (bytes.isEmpty()) continue
            val normalized = normalizeMac(
                bytes.joinToString(":") { String.format(Locale.US, "%02X", it) }
            )
            if (normalized != PLACEHOLDER) return normalized
        }
        return null
    }

    /** 遍历物理网卡接口读取 MAC */
    private fun macFromAnyInterface(): String? {
        val interfaces = runCatching { Collections.list(NetworkInterface.getNetworkInterfaces()) }
            .getOrNull() ?: return null
        for (networkInterface in interfaces) {
            if (!isPhysicalInterfaceName(networkInterface.name)) continue
            val bytes = runCatching { networkInterface.hardwareAddress }.getOrNull() ?: continue
            if (bytes.isEmpty()) continue
            val normalized = normalizeMac(
                bytes.joinToString(":") { String.format(Locale.US, "%02X", it) }
            )
            if (normalized != PLACEHOLDER) return normalized
        }
        return null
    }

    private fun macFromSysNetDir(name: String): String? {
        val base = File("/sys/class/net")
        // listFiles returns null when the directory cannot be listed, which skips the loop.
        base.listFiles()?.forEach { dir ->
            if (!dir.isDirectory) return@forEach
            if (dir.name.startsWith(name, ignoreCase = true)) {
                // This return leaves the whole method, so the first matching directory with a
                // valid address ends the search.
                readAddressFile(dir)?.let { return it }
            }
        }
        return null
    }

    private fun macFromSysNetScan(): String? {
        val base = File("/sys/class/net")
        // Sorting by name makes the choice deterministic, so eth0 is tried before eth1.
        val dirs = base.listFiles()
            ?.sortedBy { it.name }
            .orEmpty()
        for (dir in dirs) {
            if (!dir.isDirectory) continue
            if (!isPhysicalInterfaceName(dir.name)) continue
            readAddressFile(dir)?.let { return it }
        }
        for (name in FALLBACK_INTERFACES) {
            readAddressFile(File(base, name))?.let { return it }
        }
        return null
    }

    private fun macFromSystemProperties(): String? {
        for (key in MAC_PROPERTY_KEYS) {
            val normalized = normalizeMac(getSystemProperty(key))
            if (normalized != PLACEHOLDER) return normalized
        }
        return null
    }

    private fun isPhysicalInterfaceName(name: String): Boolean {
        val lower = name.lowercase(Locale.US)
        if (lower in VIRTUAL_INTERFACES) return false
        // Excluded prefixes are checked before the allow-list below, so "tun0" is rejected, while
        // "enp0s3" and "lan0" pass.
        if (IGNORED_PREFIXES.any { lower.startsWith(it) }) return false
        return lower.startsWith("eth") || lower.startsWith("en") || lower == "usb0" || lower.startsWith("lan")
    }

    private fun readAddressFile(dir: File): String? {
        val file = File(dir, "address")
        // A fallback name with no directory fails here and returns null without an exception.
        if (!file.isFile) return null
        val value = runCatching { file.readText() }.getOrNull().orEmpty()
        val normalized = normalizeMac(value)
        return normalized.takeIf { it != PLACEHOLDER }
    }

    private fun getSystemProperty(key: String): String {
        return runCatching {
            // Any reflection failure, or a non-String result, turns into an empty string and
            // therefore PLACEHOLDER.
            val systemPropertiesClass = Class.forName("android.os.SystemProperties")
            val getMethod = systemPropertiesClass.getMethod("get", String::class.java)
            getMethod.invoke(null, key) as? String
        }.getOrNull().orEmpty()
    }

    fun getMacAddress(): String {
        macFromSysNetScan()?.let { return it }
        macFromSystemProperties()?.let { return it }
        macFromAnyInterface()?.let { return it }
        readSysFileMac()?.let { return it }
        return PLACEHOLDER
    }

    fun normalizeMac(raw: String): String {
        // For example, " aa-bb-cc-dd-ee-ff\n" becomes "AA:BB:CC:DD:EE:FF".
        val compact = raw.trim().uppercase(Locale.US).replace('-', ':')
        if (!isValidMac(compact)) return PLACEHOLDER
        return compact
    }

    fun isValidMac(raw: String): Boolean {
        // Normalization is repeated here so raw input can be checked directly as well.
        val compact = raw.trim().uppercase(Locale.US).replace('-', ':')
        if (!MAC_REGEX.matches(compact)) return false
        // These fixed values match the pattern but are still treated as invalid.
        if (compact == "00:00:00:00:00:00") return false
        if (compact == "FF:FF:FF:FF:FF:FF") return false
        if (compact == "02:00:00:00:00:00") return false
        return true
    }

    /** 优先读取 wlan 接口地址，失败时回退到 WifiManager */
    fun getWifiMacAddress(context: Context): String {
        macFromSysNetDir("wlan")?.let { return it }
        macOfInterface("wlan")?.let { return it }
        val wifiManager = context.applicationContext
            .getSystemService(Context.WIFI_SERVICE) as? WifiManager
        // A missing WifiManager or a thrown exception gives an empty string, so the method returns
        // PLACEHOLDER rather than null.
        val raw = runCatching { wifiManager?.connectionInfo?.macAddress }.getOrNull().orEmpty()
        return normalizeMac(raw)
    }
}
