/*
 * List filters: filterMatching keeps the items that satisfy the predicate against some element of
 * others, and filterNotSafe keeps the items the predicate rejects.
 */
package app.ui

import androidx.core.util.Predicate

inline fun <T : Any?, U : Any?> List<T>.filterMatching(
        others: List<U>?,
        crossinline filterPredicate: (T, U) -> Boolean
): List<T> = mutableListOf<T>().apply {
    for (first in this@filterMatching) {
        // A null others list keeps nothing.
        val any = others?.any { filterPredicate(first, it) } ?: false
        if (any)
            add(first)
    }
}

inline fun <T : Any?> List<T>?.filterNotSafe(
        filter: Predicate<T>
): List<T> = mutableListOf<T>().let {
    try {
        for (match in this!!) {
            filter
                    .also { pred ->
                        if (!pred.test(match))
                            it.add(match)
                    }
        }
        it
    } catch (e: Throwable) {
        emptyList()
    }
}
