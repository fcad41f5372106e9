/*
 * Persists home page data as JSON files in one directory and reads it back. home.json holds the
 * tab list, the per-tab app lists and their versions; tabs.json holds the tab list alone; each
 * category has its own ops_ and ranking_ file. Every save encodes through the companion's *ToJson
 * functions and goes through writeAtomically, which writes a temp file and renames it over the
 * target. Every load first checks that the file exists and is non-empty, then decodes with the
 * parse* functions inside runCatching, so any failure becomes null or 0. Versions are stored only
 * when positive and read back as 0 when absent.
 */
package app.cache

import app.store2.OpsPage
import app.store2.OpsRow
import app.store2.RankingColumn
import app.store2.RankingPage
import app.store2.StoreApp
import app.store2.StoreTab
import app.store2.toCardLayout
import com.sydavex.appstore.domain.AppCardLayout
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Home page data cache stored as JSON files: the tab list, the apps of each tab, and
 * per-category ops and ranking pages, each with the server version it was fetched at.
 *
 *  - the ALL tab is never cached;
 *  - writes are no-ops for empty data, so an empty response can't clobber a good cache;
 *  - reads return null (or 0 for versions) when a file is missing, empty or corrupt.
 *
 * Files live in the directory passed to the constructor.
 */
class HomeCache(dir: File) {

    /**
     * Path of home.json inside the constructor's directory, not a directory. parentDir() takes its
     * parent to reach the constructor directory again for the per-category files.
     */
    private val homeFile: File = File(dir, FILE)
    /**
     * Resolves against the constructor directory, so tabs.json sits beside home.json.
     */
    private val tabsFile: File = File(dir, TABS_FILE)

    // ---- public API ----

    /** Load the cached snapshot, or null if nothing usable. Any decode error drops the
     *  whole snapshot. */
    fun loadSnapshot(): Snapshot? {
        // isFile also rejects a directory at this path; a zero-length file counts as no cache.
        if (!homeFile.isFile || homeFile.length() <= 0) return null
        return runCatching {
            val root = JSONObject(homeFile.readText())
            val tabs = parseTabs(root.optJSONArray(KEY_TABS))
            // The labelled return makes runCatching yield null, so getOrNull returns null exactly
            // as for a parse exception.
            if (tabs.isEmpty()) return@runCatching null  // no tabs → treat cache as unusable
            // A missing apps object is not an error: the snapshot is still returned with its tabs
            // and an empty app map.
            val appsJson = root.optJSONObject(KEY_APPS) ?: JSONObject()
            val apps = HashMap<String, List<StoreApp>>()
            val keys = appsJson.keys()
            while (keys.hasNext()) {
                val code = keys.next()
                // Matched case-insensitively, so "all" or "All" keys are dropped too, mirroring
                // what saveSnapshot writes.
                if (code.equals("ALL", ignoreCase = true)) continue
                val list = parseApps(appsJson.optJSONArray(code))
                // sections without any usable app are left out
                if (list.isNotEmpty()) apps[code] = list
            }
            // Only positive versions survive parseVersions. Its keys are not filtered against the
            // kept app lists, so a code can have a version but no apps.
            val appsVersion = parseVersions(root.optJSONObject(KEY_APPS_VERSION))
            // optLong yields 0 when tabsVersion was never written, which saveSnapshot does for
            // non-positive versions.
            Snapshot(tabs, apps, appsVersion, root.optLong(KEY_TABS_VERSION))
        }.getOrNull()
    }

    /** Load one category's page, or null if missing/empty/corrupt. */
    fun loadPage(category: String): OpsPage? {
        // The category is mapped to a sanitized file name, so the name passed here must match the
        // one used in savePage.
        val f = opsFile(category)
        if (!f.isFile || f.length() <= 0) return null
        // A file with no "rows" array still parses, giving a page with no rows rather than null.
        return runCatching { parsePage(JSONObject(f.readText())) }.getOrNull()
    }

    /** Server version stored in this category's file, or 0 if none/unreadable. */
    fun pageVersion(category: String): Long = readVersion(opsFile(category))

    /** Load one category's ranking page, or null if missing/empty/corrupt. */
    fun loadRanking(category: String): RankingPage? {
        val f = rankingFile(category)
        if (!f.isFile || f.length() <= 0) return null
        return runCatching { parseRankingPage(JSONObject(f.readText())) }.getOrNull()
    }

    /**
     * Returns 0 when the file is missing, unreadable or was saved with a non-positive version.
     */
    fun rankingVersion(category: String): Long = readVersion(rankingFile(category))

    /** Load the cached tab list (same shape as the snapshot's [Snapshot.tabs]), or null if missing/empty/corrupt. */
    fun loadTabs(): List<StoreTab>? {
        // Reads tabs.json, not home.json, so it can succeed even when loadSnapshot returns null.
        if (!tabsFile.isFile || tabsFile.length() <= 0) return null
        return runCatching {
            // The takeIf on the result turns a file whose tabs all lack a code into null, matching
            // loadSnapshot's rule.
            parseTabs(JSONObject(tabsFile.readText()).optJSONArray(KEY_TABS))
        }.getOrNull()?.takeIf { it.isNotEmpty() }
    }

    /** Persist tabs + the apps of each tab (ALL and empty lists are skipped). No-op on
     *  an empty tab list. */
    fun saveSnapshot(
        tabs: List<StoreTab>,
        appsByTab: Map<String, List<StoreApp>>,
        appsVersion: Map<String, Long>,
        tabsVersion: Long,
    ) {
        // Returning before saveTabs means an empty tab list touches neither tabs.json nor
        // home.json.
        if (tabs.isEmpty()) return
        // Keep the separate tabs file in sync with the snapshot.
        saveTabs(tabs)
        // Any I/O or JSON exception is swallowed here. Because the write goes through a temp file,
        // a failure before the rename leaves the previous home.json in place.
        runCatching {
            // Creates the constructor directory if needed; the temp file is created there too.
            parentDir().mkdirs()
            val root = JSONObject()
            val tabsArr = JSONArray()
            tabs.forEach { tabsArr.put(tabToJson(it)) }
            root.put(KEY_TABS, tabsArr)
            val appsJson = JSONObject()
            for ((code, list) in appsByTab) {
                // Same skip rule as loadSnapshot, so an ALL list or an empty list is never written
                // and reads back as absent.
                if (code.equals("ALL", ignoreCase = true) || list.isEmpty()) continue
                val arr = JSONArray()
                list.forEach { arr.put(appToJson(it)) }
                appsJson.put(code, arr)
            }
            root.put(KEY_APPS, appsJson)
            // A non-positive version omits the key, and loadSnapshot then reads 0.
            if (tabsVersion > 0) root.put(KEY_TABS_VERSION, tabsVersion)
            if (appsVersion.isNotEmpty()) {
                val vj = JSONObject()
                // Versions are written for every code with a positive value, including codes whose
                // apps were skipped above. If no value is positive, an empty object is still
                // stored.
                for ((code, v) in appsVersion) if (v > 0) vj.put(code, v)
                root.put(KEY_APPS_VERSION, vj)
            }
            // The whole document is built in memory first, so an encoding error aborts before any
            // file is touched.
            writeAtomically(homeFile, root.toString())
        }
    }

    /** Write (or overwrite) one category's page with its server [version]. No-op if empty. */
    fun savePage(category: String, page: OpsPage, version: Long) {
        // Only an empty row list is skipped; rows whose app lists are empty are still saved.
        if (page.rows.isEmpty()) return
        runCatching {
            parentDir().mkdirs()
            // The version shares the page's top-level object under "version", which readVersion
            // reads back. It is left out when not positive, so pageVersion then returns 0.
            val json = pageToJson(page).apply { if (version > 0) put("version", version) }
            writeAtomically(opsFile(category), json.toString())
        }
    }

    /** Write (or overwrite) one ranking category with its server [version]. No-op if empty. */
    fun saveRanking(category: String, page: RankingPage, version: Long) {
        // Emptiness is decided by RankingPage.isEmpty, so whatever that property considers empty
        // is never written.
        if (page.isEmpty) return
        runCatching {
            parentDir().mkdirs()
            val json = rankingToJson(page).apply { if (version > 0) put("version", version) }
            // Written to the ranking_ file, keeping ranking versions separate from the ops page
            // versions of the same category.
            writeAtomically(rankingFile(category), json.toString())
        }
    }

    /** Persist the tab list to its own file. No-op on an empty list (never clobber a good cache). */
    fun saveTabs(tabs: List<StoreTab>) {
        // Same guard as saveSnapshot, so a direct call with an empty list leaves the existing
        // tabs.json intact.
        if (tabs.isEmpty()) return
        runCatching {
            parentDir().mkdirs()
            val arr = JSONArray()
            tabs.forEach { arr.put(tabToJson(it)) }
            val root = JSONObject().put(KEY_TABS, arr)
            // The tab list is wrapped in an object under the "tabs" key, the same key loadTabs
            // reads.
            writeAtomically(tabsFile, root.toString())
        }
    }

    // ---- internals ----

    /** Per-category business file: `ops_<cat>.json` next to home.json (lowercased, path-safe). */
    private fun opsFile(category: String): File {
        // lowercase() is locale-independent, and every character outside a-z, 0-9, underscore and
        // hyphen becomes an underscore. For example, "Game/Hot" maps to ops_game_hot.json, which
        // cannot escape the directory.
        val safe = category.lowercase().replace(Regex("[^a-z0-9_\\-]"), "_")
        return File(parentDir(), "ops_$safe.json")
    }

    /** Per-category ranking file: `ranking_<cat>.json` next to home.json (lowercased, path-safe). */
    private fun rankingFile(category: String): File {
        // Same sanitizing rule as opsFile, so one category gives ops_x.json and ranking_x.json
        // side by side.
        val safe = category.lowercase().replace(Regex("[^a-z0-9_\\-]"), "_")
        return File(parentDir(), "ranking_$safe.json")
    }

    /**
     * homeFile is the home.json file, so its parent is the constructor directory. The
     * fallback covers a path with no parent component.
     */
    private fun parentDir(): File = homeFile.parentFile ?: homeFile

    private fun parseVersions(json: JSONObject?): Map<String, Long> {
        if (json == null) return emptyMap()
        val out = HashMap<String, Long>()
        val keys = json.keys()
        // optLong gives 0 for a missing or non-numeric value, so such entries are dropped together
        // with explicit zero or negative versions.
        while (keys.hasNext()) { val k = keys.next(); val v = json.optLong(k); if (v > 0) out[k] = v }
        return out
    }

    /** Server version stored in a page/ranking file, or 0 if missing/unreadable. */
    private fun readVersion(file: File): Long {
        if (!file.isFile || file.length() <= 0) return 0
        // The default of 0 covers a missing key; getOrElse covers unreadable text or invalid JSON.
        return runCatching { JSONObject(file.readText()).optLong("version", 0) }.getOrElse { 0 }
    }

    /** Write via temp + rename (best-effort), falling back to copy if rename fails. */
    private fun writeAtomically(file: File, text: String) {
        // The temp file sits in the target's own directory, so the rename stays on one filesystem.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(text)
        // If the rename fails, the content is copied over the target and the temp is removed.
        // Exceptions from writeText or copyTo propagate to the caller's runCatching.
        if (!tmp.renameTo(file)) {
            tmp.copyTo(file, overwrite = true)
            tmp.delete()
        }
    }

    /** A cached full-page snapshot: tabs + per-tab apps, with the version each section was fetched at. */
    data class Snapshot(
        val tabs: List<StoreTab>,
        val appsByTab: Map<String, List<StoreApp>>,
        val appsVersion: Map<String, Long>,
        val tabsVersion: Long,
    )

    /**
     * The named companion exposes the encode and parse functions without an instance, e.g.
     * HomeCache.parseApps(arr).
     */
    companion object JsonCodec {
        /**
         * FILE and TABS_FILE are file names inside the constructor directory; the KEY_ constants
         * are top-level JSON keys of home.json and tabs.json.
         */
        private const val FILE = "home.json"
        private const val TABS_FILE = "tabs.json"
        private const val KEY_TABS = "tabs"
        private const val KEY_APPS = "apps"
        private const val KEY_TABS_VERSION = "tabsVersion"
        private const val KEY_APPS_VERSION = "appsVersion"

        // ---- encode ----

        fun appToJson(a: StoreApp): JSONObject = JSONObject()
            .put("id", a.id)
            .put("name", a.name)
            .put("packageName", a.packageName)
            .put("slogan", a.slogan)
            .put("description", a.description)
            .put("version", a.version)
            .put("versionCode", a.versionCode)
            .put("size", a.sizeBytes)
            .put("md5", a.md5)
            .put("downloadUrl", a.downloadUrl)
            .put("iconUrl", a.iconUrl)
            .put("coverUrl", a.coverUrl)
            .put("keywords", a.keywords)
            .put("score", a.score.toDouble())
            .put("category", a.category)
            .put("updatedAt", a.updatedAt)
            .put("screenshots", JSONArray(a.screenshots))
            .put("tags", JSONArray(a.tags))
            .put("rank", a.rank)
            .put("downloadCount", a.downloadCount)

        /**
         * The layout is stored as a name. COMPACT and SEARCH_ITEM share "app", so the exact layout
         * is not kept across a save and load; parseTabs rebuilds it with toCardLayout.
         */
        fun tabToJson(t: StoreTab): JSONObject = JSONObject()
            .put("id", t.id)
            .put("code", t.code)
            .put("name", t.name)
            .put("sortOrder", t.sortOrder)
            .put("layout", layoutName(t.layout))
            .put("showIcon", t.showIcon)

        /**
         * Only the fields below are written.
         */
        fun pageToJson(page: OpsPage): JSONObject {
            val rows = JSONArray()
            for (row in page.rows) {
                val apps = JSONArray()
                row.apps.forEach { apps.put(appToJson(it)) }
                rows.put(
                    JSONObject()
                        .put("id", row.id)
                        .put("title", row.title)
                        .put("style", row.style)
                        .put("direction", row.direction)
                        .put("showIcon", row.showIcon)
                        .put("clickAction", row.clickAction)
                        .put("showTitle", row.showTitle)
                        .put("apps", apps),
                )
            }
            // Page-level data beyond the rows is not encoded; savePage adds the version key
            // afterwards.
            return JSONObject().put("rows", rows)
        }

        /**
         * Columns are stored under "rows", the key parseRankingPage reads, and each keeps only id,
         * title and apps.
         */
        fun rankingToJson(page: RankingPage): JSONObject {
            val rows = JSONArray()
            for (column in page.columns) {
                val apps = JSONArray()
                column.apps.forEach { apps.put(appToJson(it)) }
                rows.put(
                    JSONObject()
                        .put("id", column.id)
                        .put("title", column.title)
                        .put("apps", apps),
                )
            }
            return JSONObject().put("rows", rows)
        }

        // ---- decode ----

        fun parseApps(arr: JSONArray?): List<StoreApp> {
            // A missing array gives an empty list. Callers treat empty lists as absent:
            // loadSnapshot drops them and saveSnapshot never writes them.
            if (arr == null) return emptyList()
            val out = ArrayList<StoreApp>(arr.length())
            for (i in 0 until arr.length()) {
                // Entries that are not objects are skipped, not failed, so one bad element does
                // not drop the rest of the list.
                val o = arr.optJSONObject(i) ?: continue
                // The id is trimmed and required; an app with a blank id is left out entirely.
                val id = o.optString("id").trim().takeIf { it.isNotEmpty() } ?: continue
                out += StoreApp(
                    id = id,
                    name = o.optString("name"),
                    packageName = o.optString("packageName"),
                    slogan = o.optString("slogan"),
                    description = o.optString("description"),
                    version = o.optString("version"),
                    versionCode = o.optLong("versionCode"),
                    sizeBytes = o.optLong("size"),
                    md5 = o.optString("md5"),
                    downloadUrl = o.optString("downloadUrl"),
                    iconUrl = o.optString("iconUrl"),
                    coverUrl = o.optString("coverUrl"),
                    keywords = o.optString("keywords"),
                    score = o.optDouble("score", 5.0).toFloat(),
                    category = o.optString("category"),
                    screenshots = parseStringList(o.optJSONArray("screenshots")),
                    updatedAt = o.optString("updatedAt"),
                    rank = o.optInt("rank"),
                    tags = parseTagList(o.optJSONArray("tags")),
                    downloadCount = o.optString("downloadCount"),
                )
            }
            // Missing strings read as empty and missing numbers as 0, except score, which defaults
            // to 5.0 when absent.
            return out
        }

        fun parsePage(root: JSONObject): OpsPage {
            val arr = root.optJSONArray("rows") ?: JSONArray()
            val out = ArrayList<OpsRow>(arr.length())
            for (i in 0 until arr.length()) {
                // Defaults below fill blank fields, so a row with only apps still decodes: its id
                // becomes "ops_" plus its array index, style "landscape", direction "horizontal"
                // and clickAction "detail".
                val o = arr.optJSONObject(i) ?: continue
                out += OpsRow(
                    id = o.optString("id").ifBlank { "ops_$i" },
                    title = o.optString("title"),
                    style = o.optString("style").ifBlank { "landscape" },
                    direction = o.optString("direction").ifBlank { "horizontal" },
                    showIcon = if (o.has("showIcon")) o.optBoolean("showIcon") else true,
                    clickAction = o.optString("clickAction").ifBlank { "detail" },
                    apps = parseApps(o.optJSONArray("apps")),
                    showTitle = if (o.has("showTitle")) o.optBoolean("showTitle") else true,
                )
            }
            // The has() checks above keep an explicit false for showIcon and showTitle, while a
            // missing key means true.
            return OpsPage(out)
        }

        fun parseRankingPage(root: JSONObject): RankingPage {
            val arr = root.optJSONArray("rows") ?: JSONArray()
            val out = ArrayList<RankingColumn>()
            for (i in 0 until arr.length()) {
                // A fallback id uses the array index, so a column at index 2 without an id becomes
                // "row_2"; a blank title gets a fixed default.
                val o = arr.optJSONObject(i) ?: continue
                out += RankingColumn(
                    id = o.optString("id").ifBlank { "row_$i" },
                    title = o.optString("title").ifBlank { "排行榜" },
                    apps = parseApps(o.optJSONArray("apps")),
                )
            }
            // Columns are kept even when their app list is empty.
            return RankingPage(out)
        }

        fun parseTabs(arr: JSONArray?): List<StoreTab> {
            if (arr == null) return emptyList()
            val out = ArrayList<StoreTab>(arr.length())
            for (i in 0 until arr.length()) {
                // Entries without a non-blank trimmed code are skipped; the code then serves as
                // the fallback for both id and name.
                val o = arr.optJSONObject(i) ?: continue
                val code = o.optString("code").trim().takeIf { it.isNotEmpty() } ?: continue
                out += StoreTab(
                    id = o.optString("id").ifBlank { code },
                    code = code,
                    name = o.optString("name").ifBlank { code },
                    sortOrder = o.optInt("sortOrder", i),
                    layout = toCardLayout(o.optString("layout"), code, i),
                    showIcon = if (o.has("showIcon")) o.optBoolean("showIcon") else true,
                )
            }
            return out
        }

        private fun parseStringList(arr: JSONArray?): List<String> {
            // Null and empty arrays both give an empty list without allocating.
            if (arr == null || arr.length() == 0) return emptyList()
            val out = ArrayList<String>(arr.length())
            for (i in 0 until arr.length()) {
                // optString converts non-string elements to text; after trimming, blank elements
                // are dropped.
                val s = arr.optString(i).trim()
                if (s.isNotEmpty()) out += s
            }
            return out
        }

        /**
         * Same trimming and blank-dropping rule as parseStringList, applied to tags.
         */
        private fun parseTagList(arr: JSONArray?): List<String> {
            if (arr == null || arr.length() == 0) return emptyList()
            val out = ArrayList<String>(arr.length())
            for (i in 0 until arr.length()) {
                val s = arr.optString(i).trim()
                if (s.isNotEmpty()) out += s
            }
            return out
        }

        /**
         * The when is exhaustive over the enum, so adding an AppCardLayout constant fails
         * compilation until it is given a name here.
         */
        private fun layoutName(layout: AppCardLayout): String =
            when (layout) {
                AppCardLayout.POSTER -> "poster"
                AppCardLayout.RANKING -> "ranking"
                AppCardLayout.OPEN_APP -> "open_app"
                AppCardLayout.COMPACT, AppCardLayout.SEARCH_ITEM -> "app"
            }
    }
}
