/*
 * Names the drawable id of the error illustration, read from R.
 */
package res

object Images {
    val errorIllustration: Int get() = R.drawable.error_illustration
}
