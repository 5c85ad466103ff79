/*
 * Keeps the chosen interface language in the "setti" preferences and applies it to the default
 * locale and to the resources. attachBaseContext reapplies the saved language at every start,
 * before other code reads resources. apply checks a new choice, saves it and applies it at once.
 */
package contact.setti.app

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import java.util.Locale

// Applies the saved call language to the base context before anything else uses it.
class SettiApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Push.init(this)
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // The base context is used directly here, because the application context is not ready
        // during attachBaseContext.
        base.getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_LANG, null)?.let { setLocale(base, it) }
    }

    companion object {
        // Languages that can be chosen; anything else is ignored
        private val SUPPORTED = setOf("en", "fa", "ar", "ru", "fr", "de")

        fun apply(context: Context, lang: String?) {
            // Null is not in SUPPORTED, so it returns here, and lang is non-null after this line.
            if (lang !in SUPPORTED) return
            context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_LANG, lang).apply()
            setLocale(context.applicationContext, lang!!)
        }

        private fun setLocale(context: Context, lang: String) {
            val locale = Locale.forLanguageTag(lang)
            Locale.setDefault(locale)
            val res = context.resources
            // The layout direction follows the locale, so choosing fa or ar switches the layout to
            // right-to-left.
            res.updateConfiguration(Configuration(res.configuration).apply { setLocale(locale); setLayoutDirection(locale) }, res.displayMetrics)
        }

        private const val PREFS = "setti"
        private const val KEY_LANG = "call_lang"
    }
}
