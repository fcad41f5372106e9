/*
 * Holds ranking columns and counts as empty when no column has apps or there are no columns.
 */
package app.store2

data class RankingPage(
    val columns: List<RankingColumn> = emptyList()
) {
    val isEmpty: Boolean get() = columns.all { it.apps.isEmpty() }
}
