/*
 * Pairs a column's id and title with its list of store apps.
 */
package app.store2

data class RankingColumn(
    val id: String,
    val title: String,
    val apps: List<StoreApp>
)
