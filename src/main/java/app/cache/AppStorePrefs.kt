/*
 * Keeps the app store's local settings in one private SharedPreferences file: the remembered focus
 * per screen and per screen zone, the contact QR config, the agreement flag, the upgrade flag, the
 * "mine" app order and the uninstall progress. Focus changes go into in-memory maps first and are
 * queued in pendingWrites. A main-thread Handler then debounces them, so a burst of changes leads
 * to a single apply(). Focus reads use the map and fall back to prefs on a miss, filling the map
 * as they go. All other settings are written straight to prefs.
 */
package app.cache

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import app.store2.StoreContactConfig
import java.util.concurrent.ConcurrentHashMap

/**
 * 应用商店本地配置：焦点记忆 + 联系二维码。
 */
class AppStorePrefs(context: Context) {
    /**
     * The application context is used so this object never keeps an Activity alive.
     */
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences("xile_appstore_prefs", Context.MODE_PRIVATE)

    // 焦点存储：内存缓存 + 延迟写盘
    private val focusCache = ConcurrentHashMap<String, String>()
    private val zoneFocusCache = ConcurrentHashMap<String, String>()

    /**
     * Created lazily on first use; if building the main-looper Handler throws, this stays null and
     * every focus write is flushed synchronously.
     */
    private val mainHandler: Handler? get() = _mainHandler.value
    private val _mainHandler = lazy {
        try { Handler(Looper.getMainLooper()) } catch (_: Throwable) { null }
    }

    /**
     * Holds only the latest value per prefs key, so a second change to the same key before a flush
     * replaces the first.
     */
    private val pendingWrites = ConcurrentHashMap<String, String>()
    /**
     * Removing and re-posting restarts the timer, so the flush runs FLUSH_DELAY_MS after the last
     * call; calls at 0, 100 and 200 ms give one flush near 500 ms.
     */
    private fun scheduleSave(key: String, value: String) {
        pendingWrites[key] = value
        val handler = mainHandler
        if (handler != null) {
            handler.removeCallbacks(flushRunnable)
            handler.postDelayed(flushRunnable, FLUSH_DELAY_MS)
        } else {
            // 无可用 Handler：直接同步刷盘
            flushRunnable.run()
        }
    }
    /**
     * Runs on the main thread when posted; any exception is swallowed, and no retry is scheduled.
     */
    private val flushRunnable = Runnable {
        try {
            val editor = prefs.edit()
            // Each entry is removed only if unchanged, so a value queued meanwhile stays pending.
            for ((k, v) in pendingWrites) {
                editor.putString(k, v)
                pendingWrites.remove(k, v)
            }
            // apply() updates the in-memory prefs at once and writes to disk in the background.
            editor.apply()
        } catch (_: Throwable) {}
    }

    fun setFocus(screen: String, key: String) {
        // The check is against the cache only, so the first set after a restart is queued even if
        // disk already holds the same key.
        if (focusCache[screen] == key) return
        focusCache[screen] = key
        scheduleSave("focus_" + screen, key)
    }

    fun getFocus(screen: String): String? {
        // A missing key yields null, and null is not cached, so each later call reads prefs again
        // until a value is set.
        return focusCache[screen] ?: prefs.getString("focus_" + screen, null)?.also {
            focusCache[screen] = it
        }
    }

    // 分栏焦点：按页面+区域分别记忆。
    fun setZoneFocus(screen: String, zone: String, key: String) {
        val cacheKey = "${screen}_${zone}"
        if (zoneFocusCache[cacheKey] == key) return
        zoneFocusCache[cacheKey] = key
        scheduleSave("focus_${screen}_zone_${zone}", key)
    }

    fun getZoneFocus(screen: String, zone: String): String? {
        val cacheKey = "${screen}_${zone}"
        return zoneFocusCache[cacheKey] ?: prefs.getString("focus_${screen}_zone_${zone}", null)?.also {
            zoneFocusCache[cacheKey] = it
        }
    }

    // 联系二维码
    fun saveContactConfig(cfg: StoreContactConfig) {
        // All six fields go into one edit; isOnline and hasQr are not stored because
        // getContactConfig derives them from status and qrUrl.
        prefs.edit()
            .putString("contact_title", cfg.title)
            .putString("contact_qr_url", cfg.qrUrl)
            .putString("contact_qr_hint", cfg.qrHint)
            .putInt("contact_status", cfg.status)
            .putString("contact_placeholder_title", cfg.placeholderTitle)
            .putString("contact_placeholder_hint", cfg.placeholderHint)
            .apply()
    }

    fun getContactConfig(): StoreContactConfig {
        // Blank or missing values read back as empty strings.
        val title = prefs.getString("contact_title", null).orEmpty().ifBlank { "" }
        val qrUrl = prefs.getString("contact_qr_url", null).orEmpty().ifBlank { "" }
        // The hint and placeholderTitle get fixed Chinese defaults when blank, unlike the other
        // strings.
        val qrHint = prefs.getString("contact_qr_hint", null).orEmpty()
            .ifBlank { "请使用微信扫一扫\n联系客服获取官方支持" }
        // A default of 1 means a never-saved config reads as online.
        val status = prefs.getInt("contact_status", 1)
        val placeholderTitle = prefs.getString("contact_placeholder_title", null).orEmpty()
            .ifBlank { "微信公众号二维码" }
        val placeholderHint = prefs.getString("contact_placeholder_hint", null).orEmpty().ifBlank { "" }
        return StoreContactConfig(
            title = title,
            qrUrl = qrUrl,
            qrHint = qrHint,
            status = status,
            placeholderTitle = placeholderTitle,
            placeholderHint = placeholderHint,
            isOnline = status == 1,
            hasQr = qrUrl.isNotBlank(),
        )
    }

    fun isAgreementAccepted(): Boolean = prefs.getBoolean("agreement_accepted", false)
    /**
     * commit() blocks until the write finishes; its boolean result is ignored.
     */
    fun setAgreementAccepted(accepted: Boolean) { prefs.edit().putBoolean("agreement_accepted", accepted).commit() }

    /** 记录静默升级是否已调度。 */
    fun setAutoUpgradeScheduled(done: Boolean) { prefs.edit().putBoolean("auto_upgrade_scheduled", done).apply() }

    /** 我的页应用顺序持久化。 */
    fun saveMineAppsOrder(ids: List<String>) {
        // IDs are joined with '|', so an ID that contains '|' reads back as several entries.
        prefs.edit().putString("mine_apps_order", ids.joinToString("|")).apply()
    }

    fun getMineAppsOrder(): List<String> {
        val raw = prefs.getString("mine_apps_order", null) ?: return emptyList()
        // Blank pieces are dropped, so a stored empty string yields an empty list.
        return raw.split('|').filter { it.isNotBlank() }
    }

    /** 记录卸载进度。 */
    fun saveUninstallProgress(index: Int, total: Int) {
        prefs.edit()
            .putInt("mine_uninstall_index", index)
            .putInt("mine_uninstall_count", total)
            .apply()
    }

    /** 返回记录的卸载进度并清除，没有则 null。 */
    fun getUninstallProgress(): Pair<Int, Int>? {
        // -1 marks "not stored" for both values.
        val idx = prefs.getInt("mine_uninstall_index", -1)
        val cnt = prefs.getInt("mine_uninstall_count", -1)
        // Progress is returned once and then cleared: stored (0, 3) returns 0 to 3 and removes
        // both keys, while a count of 0 returns null and leaves the keys in place.
        if (idx >= 0 && cnt > 0) {
            prefs.edit().remove("mine_uninstall_index").remove("mine_uninstall_count").apply()
            return idx to cnt
        }
        return null
    }

    companion object {
        /**
         * The debounce window used by scheduleSave, in milliseconds.
         */
        private const val FLUSH_DELAY_MS = 300L
    }
}
