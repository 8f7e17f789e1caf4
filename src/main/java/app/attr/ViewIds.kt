package app.attr

import com.brideto.R

/**
 * The view ids under the name the screens use; each is R.id's own constant (res/values/ids.xml).
 */
typealias ViewIds = R.id
