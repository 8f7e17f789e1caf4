/*
 * Exposes a settable Locale together with a settable enabled flag.
 */
package locale

import java.util.Locale

interface LocaleHolder {

    var locale: Locale
    var enabled: Boolean
}
