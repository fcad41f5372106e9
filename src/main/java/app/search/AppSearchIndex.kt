/*
 * Builds an in-memory index of store apps and ranks them against a free-text query, matching on
 * names, their pinyin spellings and initials, keywords, slogans and package names. Every app is
 * turned into an IndexedApp once, when the index is built, so that search only compares
 * precomputed lowercase strings and lists. setApps, updateApps and removeByIds all go through
 * rebuild, which re-derives every entry from the resulting app collection. search scores each
 * entry, drops those scoring zero and sorts the rest with ScoreComparator.
 */
package app.search

import app.store2.StoreApp

class AppSearchIndex {
    /**
     * Holds one IndexedApp per app. It is replaced wholesale by rebuild and read by search and the
     * mutators, which are synchronized so that concurrent updates do not overwrite each other.
     */
    @Volatile
    private var entries: List<IndexedApp> = emptyList()

    /**
     * Precomputed match keys for one app, derived by toIndexedApp, so that score never calls
     * PinyinUtils at query time.
     */
    private data class IndexedApp(
        val app: StoreApp,
        val normalizedName: String,
        val cleanedName: String,
        val initials: List<String>,
        val fullPinyins: List<String>,
        val keywordInitials: List<String>,
        val keywordFullPinyins: List<String>,
        val normalizedKeywords: String,
        val normalizedSlogan: String,
        val normalizedPackageName: String
    )

    // Higher score first; equal scores are ordered by app name
    private object ScoreComparator : (Pair<IndexedApp, Int>, Pair<IndexedApp, Int>) -> Int {
        override fun invoke(left: Pair<IndexedApp, Int>, right: Pair<IndexedApp, Int>): Int {
            // The arguments are swapped so that larger scores sort first. For example, scores 950
            // and 810 give a negative result, which puts 950 ahead.
            val byScore = right.second.compareTo(left.second)
            if (byScore != 0) return byScore
            // Ties fall back to String.compareTo on the raw name, which is case-sensitive and
            // compares UTF-16 code units.
            return left.first.app.name.compareTo(right.first.app.name)
        }
    }

    /**
     * Replaces the whole index. Apps that share an id are all kept, because no merge is done here.
     */
    @Synchronized
    fun setApps(apps: Collection<StoreApp>) {
        rebuild(apps)
    }

    @Synchronized
    fun updateApps(apps: Collection<StoreApp>) {
        if (apps.isEmpty()) return
        // Keyed by id, so an incoming app replaces the indexed one in its original position and
        // new ids are appended. If the same id appears twice in the input, the last one wins.
        val merged = LinkedHashMap<String, StoreApp>()
        entries.forEach { merged[it.app.id] = it.app }
        apps.forEach { merged[it.id] = it }
        rebuild(merged.values)
    }

    @Synchronized
    fun removeByIds(ids: Collection<String>) {
        // Returns early so that an empty request, or an empty index, does not trigger a full
        // rebuild.
        if (ids.isEmpty() || entries.isEmpty()) return
        val removal = ids.toSet()
        rebuild(entries.map { it.app }.filter { it.id !in removal })
    }

    fun search(query: String): List<StoreApp> {
        // Only trimming and lowercasing are applied, so punctuation and spaces in the query stay
        // and must match the indexed strings literally.
        val normalizedQuery = query.trim().lowercase()
        if (normalizedQuery.isEmpty()) {
            return emptyList()
        }

        val scored = ArrayList<Pair<IndexedApp, Int>>()
        // The loop walks the list read once here, so a concurrent rebuild is not seen half done.
        for (entry in entries) {
            val score = score(entry, normalizedQuery)
            // A score of zero means no field matched, and such apps are left out of the results
            // entirely.
            if (score > 0) {
                scored.add(entry to score)
            }
        }

        scored.sortWith(ScoreComparator)
        return scored.map { it.first.app }
    }

    private fun rebuild(apps: Collection<StoreApp>) {
        // All entries are derived before the list is replaced, so a failure in toIndexedApp leaves
        // the old entries in place.
        val rebuilt = apps.map(::toIndexedApp)
        entries = rebuilt
    }

    private fun toIndexedApp(app: StoreApp): IndexedApp {
        val trimmedName = app.name.trim()
        val normalizedName = trimmedName.lowercase()
        // normalize drops spaces and symbols, so "We Chat!" gives the cleanedName "wechat" while
        // the normalizedName stays "we chat!".
        val cleanedName = PinyinUtils.normalize(trimmedName).lowercase()
        val initials = PinyinUtils.getInitials(trimmedName)
        val fullPinyins = PinyinUtils.getFullPinyins(trimmedName)
        val rawKeywords = app.keywords.trim()
        // Keyword pinyin lists are computed only for non-blank keywords. Otherwise they stay
        // empty.
        val hasKeywords = rawKeywords.isNotEmpty()
        val keywordInitials = if (hasKeywords) PinyinUtils.getInitials(rawKeywords) else emptyList()
        val keywordFullPinyins = if (hasKeywords) PinyinUtils.getFullPinyins(rawKeywords) else emptyList()

        return IndexedApp(
            app = app,
            normalizedName = normalizedName,
            cleanedName = cleanedName,
            initials = initials,
            fullPinyins = fullPinyins,
            keywordInitials = keywordInitials,
            keywordFullPinyins = keywordFullPinyins,
            normalizedKeywords = rawKeywords.lowercase(),
            normalizedSlogan = app.slogan.trim().lowercase(),
            normalizedPackageName = app.packageName.trim().lowercase()
        )
    }

    private fun score(entry: IndexedApp, query: String): Int {
        // An exact name match short-circuits with the top score, and an exact initials match does
        // the same with the next-highest score.
        if (entry.normalizedName == query || entry.cleanedName == query) return 1000
        if (entry.initials.any { it == query }) return 950

        var score = 0
        // Longer prefixes score higher. For initials ["wxzf"], the query "wx" gives 800 + 2*10 =
        // 820, and for a full-pinyin prefix, the query "wei" gives 700 + 3*5 = 715.
        if (entry.initials.any { it.startsWith(query) }) {
            score = maxOf(score, 800 + query.length * 10)
        }
        if (entry.fullPinyins.any { it == query }) {
            score = maxOf(score, 750)
        }
        if (entry.fullPinyins.any { it.startsWith(query) }) {
            score = maxOf(score, 700 + query.length * 5)
        }
        if (entry.initials.any { it.contains(query) }) {
            score = maxOf(score, 600)
        }
        if (entry.fullPinyins.any { it.contains(query) }) {
            score = maxOf(score, 500)
        }
        if (entry.normalizedName.contains(query) || entry.cleanedName.contains(query)) {
            score = maxOf(score, 450)
        }
        // Only the first matching keyword tier applies. A keyword-initials prefix gives 380 even
        // when a full-pinyin prefix also matches.
        if (entry.normalizedKeywords.isNotEmpty()) {
            if (entry.keywordInitials.any { it.startsWith(query) }) {
                score = maxOf(score, 380)
            } else if (entry.keywordFullPinyins.any { it.startsWith(query) }) {
                score = maxOf(score, 350)
            } else if (entry.normalizedKeywords.contains(query)) {
                score = maxOf(score, 320)
            }
        }
        if (entry.normalizedSlogan.contains(query)) {
            score = maxOf(score, 250)
        }
        if (entry.normalizedPackageName.contains(query)) {
            score = maxOf(score, 200)
        }
        // The result is the highest tier reached, not a sum, so additional matching fields never
        // raise the score.
        return score
    }
}
