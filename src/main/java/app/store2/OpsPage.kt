/*
 * Groups rows into a page that counts as empty when no row holds an app or there are no rows.
 */
package app.store2

data class OpsPage(
    val rows: List<OpsRow> = emptyList()
) {
    val isEmpty: Boolean get() = rows.all { it.apps.isEmpty() }
}
