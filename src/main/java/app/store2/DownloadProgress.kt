/*
 * Carries one package's download progress value and whether installation has started.
 */
package app.store2

data class DownloadProgress(
    val packageName: String,
    val progress: Int,
    val installing: Boolean
)
