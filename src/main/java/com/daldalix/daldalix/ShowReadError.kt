package com.daldalix.daldalix

/**
 * Shows a load error with the read error's message and the script's URI.
 */
fun showReadError(getScriptTask: ScriptViewFragment.GetScriptTask, errorMessage: String) {
    getScriptTask.fragment.showLoadError(String.format(
        getScriptTask.fragment.getString(R.string.error_reading_file),
        errorMessage, getScriptTask.script!!.uri
    ))
}
