/*
 * Wraps a value with a version and a not-modified flag.
 */
package app.download

data class StorePayload<T>(
    val notModified: Boolean = false,
    val version: Long = 0L,
    val value: T,
)
