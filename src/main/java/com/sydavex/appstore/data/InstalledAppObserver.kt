/*
 * Keeps a view of installed apps current by running every PackageManager query on one background
 * worker thread and handing results back on the main thread. Package broadcasts are debounced on
 * the main handler and then trigger a version snapshot, a map from package name to version code,
 * which is passed to onChanged. List requests build MineApp entries and fill an icon cache that
 * loadIcon reads from. Each kind of request carries its own sequence number, so only the newest
 * result reaches its callback. startObserving must be called before broadcasts drive any updates,
 * and stopObserving undoes it; AppQuery holds the query and launch rules that the list and
 * launchApp share.
 */
package com.sydavex.appstore.data

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import app.log.AppLogger
import app.store2.MineApp
import app.store2.isInstallable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * 应用列表与图标的统一数据源。
 * - 列出已安装第三方应用；
 * - 监听 PACKAGE_ADDED/REMOVED/REPLACED/CHANGED；
 * - 加载应用图标。
 */
class InstalledAppObserver(
    private val context: Context,
    private val onChanged: (Map<String, Long>) -> Unit,   // 版本快照变更 → 重渲染
) {
    private val appContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The map is concurrent because the worker fills it during listThirdPartyApps while loadIcon
     * reads and writes it on the caller's thread; nothing ever removes entries, so icons of
     * uninstalled packages stay cached.
     */
    private val iconCache = ConcurrentHashMap<String, Drawable>()

    /** 单线程池跑 PackageManager，主线程只收结果。 */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "xile-app-observer").apply {
            // As a daemon thread, the worker never keeps the process alive on its own; its
            // priority is one below normal, clamped so it can never fall below MIN_PRIORITY.
            isDaemon = true
            priority = (Thread.NORM_PRIORITY - 1).coerceAtLeast(Thread.MIN_PRIORITY)
        }
    }
    /**
     * Every scheduled snapshot increments this counter and captures the new value; if snapshots 3
     * and 4 both finish, only 4 still matches the counter when posted, so only 4 reaches
     * onChanged.
     */
    private val snapshotSeq = AtomicInteger()   // 后到覆先到
    /**
     * Same scheme as snapshotSeq, but kept separate so list requests and snapshots never discard
     * each other's results.
     */
    private val listSeq = AtomicInteger()

    // 广播去抖：400ms 内的多次变更合并为一次快照。
    private val refreshTask = Runnable { scheduleSnapshot() }

    private val packageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Each broadcast cancels the pending refresh and reposts it, so a burst such as
            // REMOVED followed by ADDED during an update yields a single snapshot 400 ms after the
            // last broadcast.
            mainHandler.removeCallbacks(refreshTask)
            mainHandler.postDelayed(refreshTask, 400L)
        }
    }
    /**
     * Guards startObserving and stopObserving so repeated calls neither register the receiver
     * twice nor unregister it when it is absent.
     */
    private var registered = false

    // ---------- 可见性 ----------

    fun hasPermission(): Boolean {
        // If the device does not define the optional app-list permission, visibility is treated as
        // granted; below Android M there is no runtime check, so it is granted there too.
        val oem = findOemPermission() ?: return true
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            appContext.checkSelfPermission(oem) == PackageManager.PERMISSION_GRANTED
        } else true
    }

    fun launchApp(packageName: String): Boolean {
        val startedAt = SystemClock.uptimeMillis()
        // A null here means neither a launcher nor a leanback entry resolved, so false is returned
        // without attempting a start.
        val intent = launchIntentFor(packageName) ?: return false
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        // Exceptions from startActivity become false instead of propagating; the logged time
        // covers both intent resolution and the start call.
        return runCatching {
            appContext.startActivity(intent)
            true
        }.getOrDefault(false).also { ok ->
            logInfo("boot") { "observer.launch $packageName ok=$ok resolve+start ${SystemClock.uptimeMillis() - startedAt}ms" }
        }
    }

    fun launchIntentFor(packageName: String): Intent? =
        AppQuery.resolveLaunchIntent(appContext.packageManager, packageName)

    // ---------- 列表（后台线程） ----------

    /**
     * 在单线程池中列出第三方应用（含 query 与 loadLabel），回主线程交付 List<MineApp>；
     * 只交付最新一次请求的结果，迟到的旧列表被丢弃。
     */
    fun requestThirdPartyApps(callback: (List<MineApp>) -> Unit) {
        // The sequence is taken before queueing, so a later request makes this one stale even if
        // this one finishes first.
        val seq = listSeq.incrementAndGet()
        executor.execute {
            val list = listThirdPartyApps()   // PM + loadLabel 全在此（后台）
            mainHandler.post {
                if (seq == listSeq.get()) callback(list)   // 后到覆先到：只收最新一次
            }
        }
    }

    /** 列出已安装第三方应用（含标签+安装时间）。调用方须在后台线程调。 */
    fun listThirdPartyApps(): List<MineApp> {
        val pm = appContext.packageManager
        val self = appContext.packageName
        val result = ArrayList<MineApp>()
        val installed = AppQuery.listInstalledPackages(pm)
        logInfo("mine") { "listThirdParty raw=${installed.size} oemPerm=${findOemPermission() != null} oemGranted=${hasPermission()}" }
        for (pkg in installed) {
            val pkgName = pkg.packageName ?: continue
            if (pkgName.isBlank()) continue
            val info = pkg.applicationInfo ?: continue
            // isInstallable filters each package by its name, its ApplicationInfo flags and this
            // app's own package name.
            if (!isInstallable(pkgName, info.flags, self)) continue
            // Requiring a resolvable launch intent keeps the list limited to apps that launchApp
            // can actually open.
            if (AppQuery.resolveLaunchIntent(pm, pkgName) == null) continue   // 没有可用的启动入口则跳过
            // A label that fails to load or is blank after trimming falls back to the package
            // name.
            val label = runCatching { info.loadLabel(pm).toString().trim() }.getOrDefault("")
                .ifEmpty { pkgName }
            val installMoment = runCatching { pkg.firstInstallTime }.getOrElse { 0L }   // PackageInfo 版（同一次 PM 已拿到）
            // Loading icons here on the worker means later loadIcon calls for listed packages hit
            // the cache; a failed load stores nothing, so loadIcon tries again later.
            runCatching { info.loadIcon(pm) ?: pm.getApplicationIcon(pkgName) }.getOrNull()?.let {
                iconCache[pkgName] = it
            }
            result.add(MineApp(pkgName, label, installMoment))
        }
        return result
    }

    // ---------- 图标 ----------

    fun loadIcon(packageName: String): Drawable? {
        if (packageName.isBlank()) return null
        // On a cache miss, the icon is fetched synchronously on whatever thread called, which may
        // be the main thread.
        iconCache[packageName]?.let { return it }
        // 缓存未命中时同步取。
        return runCatching { appContext.packageManager.getApplicationIcon(packageName) }
            .getOrNull()?.also { iconCache[packageName] = it }
    }

    fun findOemPermission(): String? {
        val oem = "com.android.permission.GET_INSTALLED_APPS"
        return try {
            // getPermissionInfo throws when the permission is not defined; any throwable maps to
            // null, which callers read as "no such permission".
            appContext.packageManager.getPermissionInfo(oem, 0)?.let { oem }
        } catch (_: Throwable) { null }
    }

    // ---------- 版本快照（PACKAGE_ADDED/REMOVED） ----------

    fun refresh() = scheduleSnapshot()

    /** versions 快照走后台，回主线程再交付。 */
    private fun scheduleSnapshot() {
        val seq = snapshotSeq.incrementAndGet()
        executor.execute {
            val snap = snapshotVersions()   // query→map 全在此（后台）
            mainHandler.post {
                if (seq == snapshotSeq.get()) onChanged(snap)   // 后到覆先到：只收最新一次
            }
        }
    }

    /** 同步读 query→map 快照（调用方须在后台调）。 */
    fun snapshotVersions(): Map<String, Long> {
        val pm = appContext.packageManager
        val map = LinkedHashMap<String, Long>()
        for (pkg in AppQuery.listInstalledPackages(pm)) {
            val name = pkg.packageName ?: continue
            // From API 28, longVersionCode also carries the major version code in its upper bits;
            // older releases only have the int versionCode, widened to Long.
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pkg.longVersionCode
            else pkg.versionCode.toLong()
            // The LinkedHashMap keeps the query's order; if a name appears twice, its first
            // position is kept with the later version.
            map[name] = versionCode
        }
        return map
    }

    fun startObserving() {
        if (registered) return
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_PACKAGE_ADDED)
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED)
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED)
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED)
        // Package broadcasts carry a package: data URI, so without this scheme the filter would
        // match none of them.
        filter.addDataScheme("package")
        appContext.registerReceiver(packageReceiver, filter)
        registered = true
        // An initial snapshot is queued right away, so onChanged fires once even if no broadcast
        // ever arrives.
        scheduleSnapshot()   // 首刷
    }

    fun stopObserving() {
        if (!registered) return
        // Unregister failures are swallowed, and the pending debounce is dropped, but snapshots
        // already queued on the executor still deliver to onChanged.
        runCatching { appContext.unregisterReceiver(packageReceiver) }
        mainHandler.removeCallbacks(refreshTask)
        registered = false
    }

    /** 日志开启时按标签输出 info 日志；消息求值失败时输出占位说明。 */
    private inline fun logInfo(tag: String, message: () -> Any?) {
        // The message lambda runs only after the level check passes; a blank tag falls back to the
        // default, and an exception thrown while building the text is logged in its place.
        if (!AppLogger.isLoggable(Log.VERBOSE)) return
        val resolvedTag = tag.takeUnless { it.isBlank() } ?: "XileAppStore"
        val text = runCatching { message()?.toString() ?: "" }
            .getOrElse { "<log message evaluation failed: ${it.message}>" }
        Log.i(resolvedTag, text, null)
    }

    // ---------- PackageManager 查询集中 ----------

    /** PackageManager 查询集中于此。 */
    companion object AppQuery {
        /** 可见全量列表；不超过 2 个时用 MAIN/LAUNCHER + LEANBACK_LAUNCHER 兜底补齐。任一失败返回已得部分。 */
        fun listInstalledPackages(pm: PackageManager): List<PackageInfo> {
            // A failing getInstalledPackages counts as empty; more than two results are returned
            // unchanged as the full list, while zero to two results are topped up by the launcher
            // queries below.
            val base = runCatching { pm.getInstalledPackages(0) }.getOrElse { emptyList() }
            if (base.size > 2) return base

            // seen deduplicates by name across the base list and both queries, so an app with both
            // LAUNCHER and LEANBACK activities is added once.
            val seen = LinkedHashSet<String>()
            val result = ArrayList<PackageInfo>(base.size)
            for (pkg in base) {
                val name = pkg.packageName ?: continue
                if (seen.add(name)) result.add(pkg)
            }

            val queries = arrayOf(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER),
            )
            for (intent in queries) {
                for (ri in queryActivities(pm, intent)) {
                    val pkgName = ri.activityInfo?.packageName ?: continue
                    if (pkgName.isBlank() || !seen.add(pkgName)) continue
                    // Each newly found package is fetched individually; failures are skipped, so
                    // the result holds only what succeeded.
                    val pkg = runCatching { pm.getPackageInfo(pkgName, 0) }.getOrNull() ?: continue
                    result.add(pkg)
                }
            }
            return result
        }

        /**
         * CATEGORY_LAUNCHER 没有 launch intent 时，再显式找 LEANBACK_LAUNCHER。
         * 前台列表和切换入口共用这一组规则，避免页面显示与点击能力分叉。
         */
        fun resolveLaunchIntent(pm: PackageManager, packageName: String): Intent? {
            if (packageName.isBlank()) return null
            // Resolution order is the standard launch intent, then the leanback launch intent on
            // API 21+, then an explicit leanback MAIN activity inside the package.
            runCatching { pm.getLaunchIntentForPackage(packageName) }.getOrNull()?.let { return it }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                runCatching { pm.getLeanbackLaunchIntentForPackage(packageName) }
                    .getOrNull()?.let { return it }
            }
            val leanback = Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setPackage(packageName)
            val ri = runCatching { pm.resolveActivity(leanback, 0) }.getOrNull() ?: return null
            val activity = ri.activityInfo ?: return null
            // The final fallback builds an explicit component intent that already carries the
            // NEW_TASK flags launchApp adds.
            return Intent(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                component = ComponentName(activity.packageName, activity.name)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            }
        }

        private fun queryActivities(pm: PackageManager, intent: Intent): List<ResolveInfo> =
            runCatching {
                // API 33+ requires the ResolveInfoFlags overload; any failure yields an empty
                // list.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    pm.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(0L))
                else pm.queryIntentActivities(intent, 0)
            }.getOrNull().orEmpty()
    }
}
