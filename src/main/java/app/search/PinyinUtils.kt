/*
 * Turns text into lists of full-pinyin spellings and initials for search matching, expanding
 * characters that have several readings. Each character is mapped to its options by toCharPinyins,
 * firstLetters keeps just the first letter of each option, and combine builds bounded
 * cross-products of those per-character options. The public getters run this on the trimmed text,
 * on its normalized form and on its Chinese-only form, then merge the results without duplicates.
 * Results are memoized per trimmed input in concurrent maps.
 */
package app.search

import net.sourceforge.pinyin4j.PinyinHelper
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType
import java.util.concurrent.ConcurrentHashMap

/**
 * 中文拼音转换工具
 * 支持全拼、首字母及多音字展开
 */
object PinyinUtils {
    /**
     * Built once and passed to every per-character lookup in toCharPinyins.
     */
    private val pinyinConfig = HanyuPinyinOutputFormat().apply {
        caseType = HanyuPinyinCaseType.LOWERCASE
        toneType = HanyuPinyinToneType.WITHOUT_TONE
        vCharType = HanyuPinyinVCharType.WITH_V
    }
    /**
     * Both caches are keyed by trimmed text. Nothing here removes entries, so each distinct input
     * stays cached.
     */
    private val initialsCache = ConcurrentHashMap<String, List<String>>()
    private val fullPinyinCache = ConcurrentHashMap<String, List<String>>()

    /**
     * 检查字符是否为中文
     */
    fun isChinese(c: Char): Boolean {
        // Only these four blocks count. Ideographs in other CJK extension blocks, and fullwidth
        // punctuation, return false.
        val ub = Character.UnicodeBlock.of(c)
        return ub === Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || ub === Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || ub === Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || ub === Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
    }

    /**
     * 提取中文字符
     */
    fun extractChinese(text: String): String {
        val sb = StringBuilder(text.length)
        text.forEach { if (isChinese(it)) sb.append(it) }
        return sb.toString()
    }

    /**
     * 标准化文本：保留中文、字母和数字
     */
    fun normalize(text: String): String {
        val sb = StringBuilder(text.length)
        text.forEach {
            // Only ASCII letters and digits survive besides Chinese characters, so accented Latin
            // letters, spaces and symbols are dropped.
            if (isChinese(it) || it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9') {
                sb.append(it)
            }
        }
        return sb.toString()
    }

    /**
     * 字符转拼音列表（处理多音字）
     */
    private fun toCharPinyins(text: String): List<List<String>> {
        return text.map { char ->
            if (isChinese(char)) {
                // If the lookup throws, returns null or returns an empty array, the lowercased
                // character itself becomes the character's only option.
                val array = runCatching { PinyinHelper.toHanyuPinyinStringArray(char, pinyinConfig) }.getOrNull()
                if (array.isNullOrEmpty()) listOf(char.lowercaseChar().toString()) 
                else array.toList()
            } else listOf(char.lowercaseChar().toString())
        }
    }

    /**
     * 获取首字母列表
     */
    private fun firstLetters(text: String): List<List<String>> {
        // Each option is reduced to its first character, and every option is kept, so a character
        // with two readings yields two initials.
        return toCharPinyins(text).map { it.map { p -> p.first().toString() } }
    }

    /**
     * 合并多音字结果，限制上限防止爆炸
     */
    private fun combine(lists: List<List<String>>): List<String> {
        // An empty input gives an empty list rather than a list holding just "".
        if (lists.isEmpty()) return emptyList()
        // Seeded with one empty prefix so that the first character's options become the initial
        // results.
        var result = listOf("")
        for (options in lists) {
            val next = ArrayList<String>(result.size * options.size)
            for (prefix in result) {
                for (opt in options) {
                    next.add(prefix + opt)
                    // Every step keeps at most 8 strings. For example, two characters with 3
                    // options each would give 9 combinations, but the prefix loop stops after the
                    // 8th.
                    if (next.size >= 8) break // 限制候选数量
                }
                if (next.size >= 8) break
            }
            result = next
        }
        return result.toList()
    }

    // --- Public API ---

    fun getFullPinyins(text: String): List<String> {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return emptyList()
        fullPinyinCache[trimmed]?.let { return it }
        
        // LinkedHashSet removes duplicates across the three variants while keeping first-seen
        // order, so the raw-text combinations come first.
        val results = LinkedHashSet<String>()
        // 1. 原始文本
        results.addAll(combine(toCharPinyins(trimmed)))
        // 2. 标准化文本
        val normalized = normalize(trimmed)
        // A variant is skipped when it is identical to text that has already been expanded.
        if (normalized.isNotEmpty() && normalized != trimmed) {
            results.addAll(combine(toCharPinyins(normalized)))
        }
        // 3. 仅中文字符
        val chineseOnly = extractChinese(trimmed)
        if (chineseOnly.isNotEmpty() && chineseOnly != trimmed && chineseOnly != normalized) {
            results.addAll(combine(toCharPinyins(chineseOnly)))
        }
        
        val list = results.toList()
        // If another thread cached a list first, that list is returned, so every caller receives
        // the same instance.
        return fullPinyinCache.putIfAbsent(trimmed, list) ?: list
    }

    fun getInitials(text: String): List<String> {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return emptyList()
        initialsCache[trimmed]?.let { return it }

        val results = LinkedHashSet<String>()
        // 多音字展开
        results.addAll(combine(firstLetters(trimmed)))
        
        val normalized = normalize(trimmed)
        if (normalized.isNotEmpty() && normalized != trimmed) {
            results.addAll(combine(firstLetters(normalized)))
        }
        
        val chineseOnly = extractChinese(trimmed)
        if (chineseOnly.isNotEmpty() && chineseOnly != trimmed && chineseOnly != normalized) {
            results.addAll(combine(firstLetters(chineseOnly)))
        }

        // 简单分词首字母
        toInitials(trimmed)?.let { results.add(it) }
        
        val list = results.toList()
        return initialsCache.putIfAbsent(trimmed, list) ?: list
    }

    // --- Helper Logic ---

    private fun toInitials(s: String): String? {
        // Splits on runs of whitespace, underscores, hyphens or dots. Then the first letter or
        // digit of each part is taken, lowercased.
        val parts = s.split(Regex("[\\s_\\-\\.]+")).filter { it.isNotBlank() }
        if (parts.size > 1) {
            val sb = StringBuilder()
            for (part in parts) {
                for (c in part) {
                    if (c.isLetterOrDigit()) {
                        sb.append(c.lowercaseChar())
                        break
                    }
                }
            }
            // Returns null when the text has one part or fewer than two initials were collected.
            if (sb.length > 1) return sb.toString()
        }
        return null
    }
}
