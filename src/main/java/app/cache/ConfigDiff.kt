/*
 * Decides whether freshly loaded store data equals the previous version, so callers can skip work
 * when nothing changed. Lists are compared by position, so a reordering counts as a change. URL
 * fields are compared through ImageUrlResolver.cacheKey, so two addresses with the same cache key
 * count as equal. A null previous value always counts as changed.
 */
package app.cache

import app.api.ImageUrlResolver
import app.store2.OpsPage
import app.store2.RankingPage
import app.store2.StoreApp

object ConfigDiff {
/**
 * 判定新数据与上一次相比内容是否没变，没变返回 true。
 * 地址类字段按缓存键归一化后再比较。
 */
private fun normalizeUrl(value: String): String = ImageUrlResolver.cacheKey(value)

/**
 * Plain fields are compared before any URL is normalized, so most differences return early without
 * calling cacheKey. Fields not named here do not affect the result.
 */
private fun sameItem(a: StoreApp, b: StoreApp): Boolean {
    if (a.id != b.id || a.name != b.name ||
        a.packageName != b.packageName || a.slogan != b.slogan ||
        a.description != b.description || a.version != b.version ||
        a.versionCode != b.versionCode || a.sizeBytes != b.sizeBytes ||
        a.md5 != b.md5 || a.keywords != b.keywords ||
        a.score != b.score || a.category != b.category ||
        a.updatedAt != b.updatedAt || a.rank != b.rank ||
        a.tags != b.tags || a.downloadCount != b.downloadCount
    ) return false
    if (normalizeUrl(a.iconUrl) != normalizeUrl(b.iconUrl)) return false
    if (normalizeUrl(a.coverUrl) != normalizeUrl(b.coverUrl)) return false
    if (normalizeUrl(a.downloadUrl) != normalizeUrl(b.downloadUrl)) return false
    // Screenshots must match in count and order after each is normalized.
    if (a.screenshots.map { normalizeUrl(it) } != b.screenshots.map { normalizeUrl(it) }) return false
    return true
}

/** 应用列表这一版是否没变过。 */
fun sameItemList(prev: List<StoreApp>?, next: List<StoreApp>): Boolean =
    prev != null && prev.size == next.size &&
        prev.indices.all { sameItem(prev[it], next[it]) }

/** 应用分组页这一版是否没变过——分组和分组里的应用都比对。 */
fun sameGroupList(prev: OpsPage?, next: OpsPage): Boolean {
    if (prev == null || prev.rows.size != next.rows.size) return false
    return prev.rows.indices.all { i ->
        val a = prev.rows[i]
        val b = next.rows[i]
        // Only the listed row fields and the row's app list are compared; any other row field may
        // differ and still count as unchanged.
        a.id == b.id && a.title == b.title && a.style == b.style &&
            a.direction == b.direction &&
            a.showIcon == b.showIcon && a.clickAction == b.clickAction &&
            a.showTitle == b.showTitle &&
            sameItemList(a.apps, b.apps)
    }
}

/** 排行栏目这一版是否没变过。 */
fun sameSectionList(prev: RankingPage?, next: RankingPage): Boolean {
    if (prev == null || prev.columns.size != next.columns.size) return false
    return prev.columns.indices.all { i ->
        val a = prev.columns[i]
        val b = next.columns[i]
        // A column counts as unchanged when its id, title and app list match.
        a.id == b.id && a.title == b.title && sameItemList(a.apps, b.apps)
    }
}
}
