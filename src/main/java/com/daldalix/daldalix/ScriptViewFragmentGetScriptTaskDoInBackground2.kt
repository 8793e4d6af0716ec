package com.daldalix.daldalix

/**
 * Shows a load error naming both the file and the script's URI.
 */
fun scriptViewFragmentGetScriptTaskDoInBackground2(getScriptTask: ScriptViewFragment.GetScriptTask, fileName: String) {
    getScriptTask.fragment.showLoadError(String.format(
        getScriptTask.fragment.getString(R.string.error_reading_file),
        fileName, getScriptTask.script!!.uri
    ))
}
