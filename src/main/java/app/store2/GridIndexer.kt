package app.store2

/**
 * Index arithmetic for a grid filled row by row.
 */
object GridIndexer {
    /**
     * The card below index, or the last card when the next line is shorter than this column; null
     * when index is on the last line.
     */
    fun down(index: Int, size: Int, columns: Int): Int? {
        if (index + columns < size) return index + columns
        return if (index < (size - 1) / columns * columns) size - 1 else null
    }
}
