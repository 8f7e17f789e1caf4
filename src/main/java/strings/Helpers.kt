package strings

/** Drops the quotes Android puts round an SSID: "\"Home\"" becomes "Home". */
fun String.unquote(): String = removeSurrounding("\"")
