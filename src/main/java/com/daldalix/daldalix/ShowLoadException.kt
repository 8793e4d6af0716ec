/*
 * Inserts the exception's toString into the localized load-error template and shows it through the
 * fragment.
 */
package com.daldalix.daldalix

fun showLoadException(getScriptTask: ScriptViewFragment.GetScriptTask, e: Exception) {
    getScriptTask.fragment.showLoadError(String.format(
        getScriptTask.fragment.getString(R.string.exception_loading_file), e.toString()))
}
