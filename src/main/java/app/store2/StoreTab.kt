/*
 * Describes one store tab, whose code keys StoreState's per-tab maps.
 */
package app.store2

import com.sydavex.appstore.domain.AppCardLayout

data class StoreTab(val id: String, val code: String, val name: String, val sortOrder: Int,
                    val layout: AppCardLayout, val showIcon: Boolean)
