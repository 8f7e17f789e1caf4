package app.ui

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Puts the app's language into effect: as the default locale, in a context's resources, or in a
 * context wrapped for an activity or service.
 */
object LocaleHelper {
    fun getInstance() = this

    fun get() = this

    /** The context with its resources in the given language; the context itself when none is set. */
    fun wrap(context: Context, language: String?): Context {
        if (language.isNullOrEmpty()) return context
        val locale = Locale(language)
        Locale.setDefault(locale)
        return context.createConfigurationContext(configFor(context, locale))
    }

    fun setLocale(context: Context, language: String) = setLocale(context, Locale(language))

    fun setLocale(context: Context, locale: Locale) {
        Locale.setDefault(locale)
        @Suppress("DEPRECATION")
        context.resources.updateConfiguration(configFor(context, locale), context.resources.displayMetrics)
    }

    fun applyLocale(context: Context, language: String) = setLocale(context, language)

    private fun configFor(context: Context, locale: Locale) = Configuration(context.resources.configuration).apply {
        setLocale(locale)
        setLayoutDirection(locale)
    }
}
