package com.sydavex.appstore.platform.media

/** Tasks with a higher value run first. */
enum class ImagePriority(val value: Int) { LOW(0), NORMAL(1), HIGH(2) }
