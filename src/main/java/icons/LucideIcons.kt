/*
 * Names the icon drawables used by the UI; each getter returns its R.drawable id when read.
 */
package icons

import res.R

object LucideIcons {
    val search: Int get() = R.drawable.lucide_search
    val clear: Int get() = R.drawable.lucide_clear
    val delete: Int get() = R.drawable.lucide_delete
    val mine: Int get() = R.drawable.lucide_mine
    val about: Int get() = R.drawable.lucide_about
}
