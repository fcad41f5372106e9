/*
 * Holds one catalogue app's metadata, including nested related apps, and renders size, download
 * count and score as display text.
 */
package app.store2

import java.util.Locale

data class StoreApp(
    val id: String,
    val name: String,
    val packageName: String,
    val slogan: String,
    val description: String,
    val version: String,
    val versionCode: Long,
    val sizeBytes: Long,
    val md5: String,
    val downloadUrl: String,
    val iconUrl: String,
    val coverUrl: String,
    val keywords: String,
    val score: Float,
    val category: String,
    val screenshots: List<String>,
    val updatedAt: String,
    val rank: Int = 0,
    val tags: List<String> = emptyList(),
    val downloadCount: String = "",
    val relatedApps: List<StoreApp> = emptyList(),
    val relatedReady: Boolean = false
) {
    val tagline: String get() = slogan

    fun formatSizeMb(): String {
        if (sizeBytes <= 0L) return ""
        val mb = sizeBytes / 1024f / 1024f
        // Keeps two decimals, then strips trailing zeros and the point: 1572864 bytes gives 1.50,
        // then 1.5 MB; 1048576 bytes gives 1 MB.
        return String.format(Locale.US, "%.2f", mb).trimEnd('0').trimEnd('.') + " MB"
    }

    fun formatDownloadCount(): String {
        if (downloadCount.isNotBlank()) {
            val value = downloadCount.trim()
            // Appends the download suffix only when the supplied text lacks it.
            return if (value.contains("下载")) value else "${value}次下载"
        }
        // No count given: derive a stable figure from the package name (or the name).
        val seed = packageName.ifBlank { name }.hashCode().toLong().and(0x7fffffff)
        // Masking keeps the seed non-negative, so the figure always lies in 20..499.
        val base = 20 + (seed % 480)
        return "${base}万+次下载"
    }

    fun formatScore(): String {
        // Unset or negative scores display as 5.0.
        val value = if (score <= 0f) 5f else score
        return String.format(Locale.US, "%.1f", value)
    }
}
