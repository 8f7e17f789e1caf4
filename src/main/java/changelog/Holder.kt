/*
 * Bundles optional text, typeface and colour value, each defaulting to null.
 */
package changelog

import android.graphics.Typeface

data class Holder(
    val text: String? = null,
    val font: Typeface? = null,
    val color: Int? = null
)
