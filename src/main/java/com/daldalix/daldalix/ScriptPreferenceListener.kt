/*
 * Reacts to preference changes for a ScriptViewFragment by reloading or reformatting its script.
 * Each branch needs a non-null context and script. Changes to paper size, the Markdown options or
 * addContds trigger a reload or reformat. Any other key, and any key while the script is null,
 * falls through to applyScriptSettings.
 */
package com.daldalix.daldalix

import android.content.SharedPreferences
import android.os.Build
import java.util.Locale
import unnamed.LocaleHelper

/**
 * Shared preference listener
 * @property fragment The script view
 */
class ScriptPreferenceListener(private val fragment: ScriptViewFragment) : SharedPreferences.OnSharedPreferenceChangeListener {
    override fun onSharedPreferenceChanged(
        sharedPreferences: SharedPreferences?,
        key: String?
    ) {
        if (sharedPreferences != null && fragment.context != null && fragment.script != null && key == "paperSize") {
            val currentLocale: Locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                LocaleHelper.primaryLocale(fragment.resources.configuration.locales)
            } else {
                fragment.resources.configuration.locale
            }
            // Default when no paper size is stored: "1" for USA, Canada and Mexico, "2" elsewhere;
            // an en_GB locale gives "GBR" and so "2".
            val paperSizeDefault = if (currentLocale.isO3Country != null) when (currentLocale.isO3Country) {
                "USA" -> "1"
                "CAN" -> "1"
                "MEX" -> "1"
                else -> "2"
            } else "2"
            val paperSize = sharedPreferences.getString("paperSize", paperSizeDefault)!!
            // The stored value is parsed with toInt, so a non-numeric string throws
            // NumberFormatException here.
            fragment.script!!.paperSize = paperSize.toInt()
            fragment.script!!.isLoaded = false
            fragment.reloadScript(true)
        } else if (sharedPreferences != null && fragment.context != null && fragment.script != null && fragment.script!!.type == Script.ScriptTypes.MARKDOWN && ((key == "MDEscapeHtml") || (key == "MDEnableLinks")  || (key == "MDEnableYAML"))) {
            fragment.script!!.isLoaded = false
            val task = ScriptViewFragment.ReformatMarkdownTask(fragment)
            task.execute(fragment.requireActivity().baseContext)
            // The started task is kept on the fragment as reformatMarkdownTask.
            fragment.reformatMarkdownTask = task
        } else if (sharedPreferences != null && fragment.context != null && fragment.script != null && key == "addContds") {
            // updateScript marks the script unformatted and drops the cached hash; a Fountain
            // script is then formatted again under the new setting.
            fragment.reloadScript(false)
            if (fragment.script!!.type == Script.ScriptTypes.FOUNTAIN) fragment.reloadScript(true)
        } else fragment.applyScriptSettings()
    }
}
