/*
 * Describes one row of apps with its display options. openApp requires clickAction to equal
 * "open_app" exactly, including case.
 */
package app.store2

data class OpsRow(
    val id: String,
    val title: String,
    val style: String,
    val direction: String,
    val showIcon: Boolean,
    val clickAction: String,
    val apps: List<StoreApp>,
    val showTitle: Boolean
) {
    val openApp: Boolean get() = clickAction == "open_app"
}
