package app.store2

import org.junit.Assert.assertEquals
import org.junit.Test

class GridIndexerTest {
    @Test
    fun downGoesOneLineDownOrToTheLastCardAndStopsOnTheLastLine() {
        // 12 cards in 5 columns: lines 0-4, 5-9, 10-11.
        assertEquals(7, GridIndexer.down(2, 12, 5))
        assertEquals(11, GridIndexer.down(7, 12, 5)) // nothing below, but above the short last line
        assertEquals(null, GridIndexer.down(10, 12, 5))
        assertEquals(null, GridIndexer.down(7, 10, 5)) // full last line
        assertEquals(null, GridIndexer.down(0, 1, 5))
    }
}
