/*
 * Maps six content categories, plus DEFAULT for anything else, to logo drawable ids; each getter
 * returns its R.drawable id when read.
 */
package res

object CategoryLogos {
    val MOVIE: Int get() = R.drawable.logo_movie
    val GAME: Int get() = R.drawable.logo_game
    val SOFTWARE: Int get() = R.drawable.logo_software
    val TV_SERIES: Int get() = R.drawable.logo_tv_series
    val TOOLS: Int get() = R.drawable.logo_tools
    val MUSIC: Int get() = R.drawable.logo_music
    val DEFAULT: Int get() = R.drawable.logo_default
}
