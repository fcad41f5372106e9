package testing

import androidx.core.content.FileProvider

/**
 * FileProvider keeps each authority's roots in a static cache, which outlives a Robolectric test
 * while every test gets new app dirs; clearing it lets the next getUriForFile read the new ones.
 */
fun clearFileProviderRoots() {
    val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
    synchronized(cache.get(null)!!) { (cache.get(null) as HashMap<*, *>).clear() }
}
