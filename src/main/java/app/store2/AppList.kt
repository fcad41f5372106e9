/*
 * Stateless helpers for the store screens: index clamping, install eligibility, picking a card
 * layout per section, a detail-page back stack kept as an immutable list, and ordering of
 * installed apps.
 */
package app.store2

import com.sydavex.appstore.domain.AppCardLayout

val Int.isPositive: Boolean get() = this > 0

/**
 * Blank names, this app's own package and apps with the FLAG_SYSTEM bit set are all rejected.
 */
fun isInstallable(packageName: String, flags: Int, selfPackage: String): Boolean {
    return packageName.isNotBlank() &&
            packageName != selfPackage &&
            (flags and android.content.pm.ApplicationInfo.FLAG_SYSTEM) == 0
}

/**
 * Sizes of 0 or 1 give -1 and a negative index gives 0; otherwise the index is capped at size - 2,
 * e.g. size 5, index 4 gives 3.
 */
fun previousIndex(index: Int, size: Int): Int {
    if (size - 1 <= 0) return -1
    if (index < 0) return 0
    return index.coerceAtMost(size - 2)
}

/**
 * The cap is size, not size - 1, so (7, 5) gives 5; negative indexes pass through unchanged.
 */
fun clampIndex(index: Int, size: Int): Int = index.coerceAtMost(size.coerceAtLeast(0))

fun toCardLayout(layout: String, code: String, featuredIndex: Int): AppCardLayout {
    val normalized = layout.trim().lowercase()
    return when (normalized) {
        "poster", "hot", "ops", "operations", "recommend", "operation" -> AppCardLayout.POSTER
        "list", "compact", "app" -> AppCardLayout.COMPACT
        "ranking", "rank", "chart" -> AppCardLayout.RANKING
        "open-app", "open_app", "openapp", "launch" -> AppCardLayout.OPEN_APP
        // Unknown layout names fall back to the section code
        else -> when {
            code.equals("OPEN_APP", ignoreCase = true) -> AppCardLayout.OPEN_APP
            code.equals("RANKING", ignoreCase = true) -> AppCardLayout.RANKING
            // When the layout name is unknown and the code is neither OPEN_APP nor RANKING, any
            // section with featuredIndex 0 becomes a poster.
            isHotCode(code, featuredIndex) -> AppCardLayout.POSTER
            else -> AppCardLayout.COMPACT
        }
    }
}

fun isHotCode(code: String, featuredIndex: Int): Boolean =
    code.trim().equals("HOT", ignoreCase = true) ||
        code.trim().equals("RECOMMEND", ignoreCase = true) ||
        featuredIndex == 0

fun isPosterLike(layout: AppCardLayout): Boolean =
    layout == AppCardLayout.POSTER || layout == AppCardLayout.OPEN_APP

fun pushUnique(app: StoreApp?, stack: List<StoreApp>): List<StoreApp> {
    if (app == null) return stack
    val top = stack.lastOrNull()
    // Only the top entry is compared, so an app already deeper in the stack can be pushed again.
    return if (top?.id == app.id) stack else stack + app
}

fun popTop(stack: List<StoreApp>): Pair<StoreApp?, List<StoreApp>> {
    // An empty stack yields a null app and an empty list, so callers can pop without checking
    // first.
    if (stack.isEmpty()) return null to emptyList()
    return stack.last() to stack.dropLast(1)
}

// Pinned apps first in pin order, then most recently installed, then by name
fun sortByPinnedOrder(apps: List<MineApp>, pinnedOrder: List<String>): List<MineApp> {
    // If a package is pinned twice, associate keeps its last position; unpinned apps get
    // Int.MAX_VALUE and tie with each other.
    val orderIndex = pinnedOrder.withIndex().associate { it.value to it.index }
    return apps.sortedWith { left, right ->
        val leftPinned = orderIndex[left.packageName] ?: Int.MAX_VALUE
        val rightPinned = orderIndex[right.packageName] ?: Int.MAX_VALUE
        if (leftPinned != rightPinned) return@sortedWith leftPinned.compareTo(rightPinned)
        // Operands are swapped so larger, newer install times sort first.
        if (left.installTime != right.installTime) return@sortedWith right.installTime.compareTo(left.installTime)
        left.name.compareTo(right.name)
    }
}
