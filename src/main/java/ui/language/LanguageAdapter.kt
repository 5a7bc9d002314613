/*
 * Shows language options in a RecyclerView list. Each row gets a display name in its own language
 * with the first letter capitalised, a text direction, and a colour. Whether a row can be clicked
 * depends on the row. The holder reads LanguageManager's unsupported flag and uses it to pick one
 * of two colour-and-click schemes: one keyed on the option's kind, the other on whether
 * LanguageManager already has the language. Only rows that get the primary text colour get a click
 * binding.
 */
package ui.language

import base.BaseRecyclerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import language.LanguageManager
import app.locale2.LanguageOption
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import java.util.Locale

class LanguageAdapter : BaseRecyclerAdapter<LanguageAdapter.LanguageViewHolder>() {
    // ========
    // [ Свойства ]
    // ========
    private var languages: List<LanguageOption> = mutableListOf()

    // ========
    // [ RecyclerView.Adapter Конфигурация списка ]
    // ========
    fun setLanguages(languages: List<LanguageOption>) {
        this.languages = languages
    }

    override fun getItemCount(): Int = languages.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageViewHolder {
        // Passing false for attachToRoot leaves attaching the row to RecyclerView itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_lang, parent, false)
        return LanguageViewHolder(view)
    }

    override fun onBindViewHolder(holder: LanguageViewHolder, position: Int) {
        val language = languages[position]
        holder.bind(language, position)
    }

    // ========
    // [ Вспомогательные функции отображения ]
    // ========
    private fun formatDisplayName(language: LanguageOption): String {
        // The name is asked for in the language's own locale, so the code "de" gives "Deutsch" and
        // not the device-language name.
        val locale = Locale(language.code)
        var name = locale.getDisplayName(locale)
        val app = TaxophoneApplication.getApplication()

        // These codes get fixed native names that replace whatever the platform returned for them.
        if (language.code == "tg") name = "тоҷикӣ"
        if (language.code == "tt") name = "Татарча"
        if (language.code == "ab") name = "Аҧсуа бызшәа"
        if (language.code == "me") name = "Crnogorski"
        if (language.code == "sr") name = "Srpski"

        // SYSTEM rows ignore the computed name and show a fixed string. DEFAULT rows put the name
        // into a format string. All other kinds show the name as it is.
        val localeName = when (language.kind) {
            LanguageOption.LanguageKind.SYSTEM -> app.getString(R.string.provider_locale_system_lang)
            LanguageOption.LanguageKind.DEFAULT -> app.getString(
                R.string.provider_locale_default_lang,
                name
            )

            else -> name
        }
        // Only the first character is upper-cased, using the device locale, so "français" becomes
        // "Français" and the rest is left unchanged.
        return localeName.substring(0, 1).uppercase(Locale.getDefault()) + localeName.substring(1)
    }

    // ========
    // [ Внутренний класс ViewHolder ]
    // ========
    inner class LanguageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // --- Свойства ---
        private val langView = itemView.findViewById<ViewGroup>(R.id.item_lang_view)
        private val titleView = itemView.findViewById<TextView>(R.id.item_lang_title)
        /**
         * This is read once, when the holder is created, and every later bind on this holder uses
         * that value.
         */
        private val useAltColors = LanguageManager.getInstance().isLanguageUnsupported()

        fun bind(language: LanguageOption, position: Int) {
            val displayName = formatDisplayName(language)
            titleView.text = displayName
            // Only the code "ar" gets right-to-left first-strong direction. Every other code gets
            // left-to-right first-strong.
            titleView.textDirection =
                if (language.code == "ar") View.TEXT_DIRECTION_FIRST_STRONG_RTL else View.TEXT_DIRECTION_FIRST_STRONG_LTR

            if (useAltColors) {
                bindSpecialLanguageColor(language, position)
            } else {
                bindRegularLanguageColor(language, position)
            }
        }

        /**
         * In this scheme, DEFAULT rows show the accent colour and SYSTEM rows the secondary
         * colour, and neither gets a click binding. Any other kind gets the primary colour and is
         * bound for clicks at its adapter position.
         */
        private fun bindSpecialLanguageColor(language: LanguageOption, position: Int) {
            val app = TaxophoneApplication.getApplication()
            if (language.kind == LanguageOption.LanguageKind.DEFAULT) {
                titleView.setTextColor(ContextCompat.getColor(app, R.color.accent))
            }
            if (language.kind == LanguageOption.LanguageKind.SYSTEM) {
                titleView.setTextColor(ContextCompat.getColor(app, R.color.secondary_text_color))
            }
            if (language.kind != LanguageOption.LanguageKind.DEFAULT &&
                language.kind != LanguageOption.LanguageKind.SYSTEM
            ) {
                titleView.setTextColor(ContextCompat.getColor(app, R.color.primary_text_color))
                bindItemClick(langView, position)
            }
        }

        /**
         * Here, a language LanguageManager already has is shown in the accent colour with no click
         * binding. Every other language gets the primary colour and a click binding at its
         * position.
         */
        private fun bindRegularLanguageColor(language: LanguageOption, position: Int) {
            val app = TaxophoneApplication.getApplication()
            if (LanguageManager.getInstance().hasLanguage(language)) {
                titleView.setTextColor(ContextCompat.getColor(app, R.color.accent))
            } else {
                titleView.setTextColor(ContextCompat.getColor(app, R.color.primary_text_color))
                bindItemClick(langView, position)
            }
        }
    }

    companion object
}
