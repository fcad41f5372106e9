/*
 * Describes an app by its package name, display name and an install time value.
 */
package app.store2

data class MineApp(
    val packageName: String,
    val name: String,
    val installTime: Long
)
