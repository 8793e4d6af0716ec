package com.daldalix.daldalix

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Parcelable
import android.provider.UserDictionary
import android.text.SpannableString
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.app.ProgressDialog
import androidx.fragment.app.Fragment
import java.util.Locale
import java.util.regex.Matcher
import kotlinx.parcelize.Parcelize
import unnamed.RegexUtil

@Parcelize
class ScriptEditFragment(
    val reasonsForForceNewScriptDialog: ScriptEditFragment.Companion.ReasonsForChooseNewScreenplayNameDialog? = null,
    val autoEnterList: ArrayList<String> = ArrayList(),
    val jNeedsFont: Boolean = false,
    val jAddLocationToItem: Boolean = false,
    val jLabelled: Boolean = false,
    val jLabelledItemNumbers: Boolean = true,
    val jRemoveZeroesItemNumberPrefix: Boolean = false,
    val spallLocation: Boolean = false,
    val internationalEnglishTextMode: Int = 0,
    val grammarSpellingChecking: Int = 0,
    val maxLineLength: Int = 0,
    val script: Script? = null,
    val isSaved: Boolean = true,
    val scriptTitle: String? = null,
    val scriptText: String? = null,
    val isNewScr: Boolean = false,
    val isRec: Boolean = false,
    val isShowLine: Boolean = false,
    val editorMode: Int = 0
) : Fragment(), TextWatcher, Parcelable {

    interface OnLoadedListener {
        fun onLoaded()
    }

    interface OnNewIntentCameInListener {
        fun onNewIntentCameIn()
    }

    interface OnIsSubscribedToNoAdsListener {
        fun isSubscribedToNoAds(): Boolean
    }

    interface OnHashNeededListener {
        fun onHashNeeded()
    }

    companion object {
        private const val TAG = "DaldaLix/SEF"

        var onLoadedListener: OnLoadedListener? = null
        var onNewIntentListener: OnNewIntentCameInListener? = null
        var noAdsListener: OnIsSubscribedToNoAdsListener? = null
        var hashNeededListener: OnHashNeededListener? = null

        lateinit var emptyMatcher: Matcher

        private fun containsIgnoreCase(invoke: ArrayList<String>, string: String?): Boolean {
            return invoke.any { it.equals(string, ignoreCase = true) }
        }
    }

    lateinit var editText: DSMultiAutoCompleteTextView
    private var preferences: SharedPreferences? = null
    private var exportItem2: MenuItem? = null

    private var progressDialog: ProgressDialog? = null
    private var matcher: Matcher? = null
    private var memoryClass = 0
    private var highlightedText: SpannableString? = null
    private var savedSelection = 0

    fun addWordToUserDictionary(item: String, internationalEnglishTextMode: Int, jLanguage: String) {
        val cursor = requireActivity().contentResolver.query(
            UserDictionary.Words.CONTENT_URI,
            arrayOf(UserDictionary.Words.WORD),
            "${UserDictionary.Words.WORD} = ?",
            arrayOf(item),
            ""
        )
        if (null == cursor) {
            Log.e(TAG,
                String.format("%s: %s",
                    getString(R.string.error_accessing_user_dictionary_word_was), item)
            )
        } else if (1 > cursor.count) {
            // addWord takes (context, word, frequency, shortcut, locale), so
            // internationalEnglishTextMode is the frequency and jLanguage is the shortcut.
            UserDictionary.Words.addWord(
                requireActivity().baseContext,
                item,
                internationalEnglishTextMode,
                jLanguage,
                Locale.getDefault()
            )
        }
        cursor?.close()
    }

    fun findInText(query: String, caseSensitive: Boolean, wrapAround: Boolean, silent: Boolean): Boolean {
        return try {
            editText.requestFocus()
            // Search forward from the end of the current selection.
            val matcheeOffset = if (caseSensitive) {
                editText.text.toString().indexOf(query, editText.selectionEnd)
            } else {
                editText.text.toString().lowercase(Locale.ROOT)
                    .indexOf(query.lowercase(Locale.ROOT), editText.selectionEnd)
            }

            var index = matcheeOffset
            // Wrapping only searches text before selectionEnd. For example, with text "abcab",
            // query "ab" and selectionEnd 4, the forward search gives -1 and the wrapped search of
            // "abca" gives 0.
            if (wrapAround && index == -1 && (editText.selectionEnd > 0)) {
                if (!silent) showMessage(getString(R.string.toast_search_wrapped), 1)

                index = if (caseSensitive) {
                    editText.text.toString().substring(0, editText.selectionEnd)
                        .indexOf(query)
                } else {
                    editText.text.toString().substring(0, editText.selectionEnd)
                        .lowercase(Locale.ROOT)
                        .indexOf(query.lowercase(Locale.ROOT))
                }
            }
            if (index == -1) {
                if (!silent) showMessage(String.format(getString(R.string.toast_no_more), query), 1)
                editText.scrollTo(0, index)
                return false
            }
            if (!silent) showMessage(String.format(getString(R.string.toast_found), query), 1)
            // Selecting the match moves selectionEnd past it, so the next call finds the following
            // occurrence.
            editText.setSelection(index, index + query.length)
            editText.scrollTo(0, index)
            true
        } catch (e: NullPointerException) {
            showMessage(String.format(getString(R.string.toast_error_searching_for), query), 1)
            false
        }
    }

    fun getEditFontSize(): Float {
        // The size is stored as a string. Without a stored value the default depends on screen
        // size, for example "14.0f" on normal screens, which toFloat reads as 14.0. preferences
        // must already be set.
        return preferences!!.getString("editfontsize",
            when (resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) {
                Configuration.SCREENLAYOUT_SIZE_SMALL -> "12.0f"
                Configuration.SCREENLAYOUT_SIZE_NORMAL -> "14.0f"
                Configuration.SCREENLAYOUT_SIZE_LARGE -> "20.0f"
                Configuration.SCREENLAYOUT_SIZE_XLARGE -> "20.0f"
                else -> "12.0f"
            }
        )!!.toFloat()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement all four interfaces or this throws ClassCastException. The
        // listeners live in the companion, so they hold the most recently attached context.
        onLoadedListener = context as OnLoadedListener
        onNewIntentListener = context as OnNewIntentCameInListener
        noAdsListener = context as OnIsSubscribedToNoAdsListener
        hashNeededListener = context as OnHashNeededListener
    }

    // Accepts upper-case lines and lines with a heading or cue prefix; new ones are added to autoEnterList.
    fun isValidFileName(name: String): Boolean {
        // emptyMatcher must be assigned before the first call. Resetting it here makes the find
        // below scan this name from its start.
        emptyMatcher.reset(name)
        // Trimmed lines already in upper case skip the prefix checks; any other line must start
        // with one of these prefixes or match emptyMatcher.
        if (name.uppercase(Locale.ROOT).trim { it <= ' ' } != name.trim { it <= ' ' }) {
            if (!name.lowercase(Locale.ROOT).trim { it <= ' ' }.startsWith("int.")
                && !name.lowercase(Locale.ROOT).trim { it <= ' ' }.startsWith("ext.")
                && !name.lowercase(Locale.ROOT).trim { it <= ' ' }.startsWith("est.")
                && !name.lowercase(Locale.ROOT).trim { it <= ' ' }.startsWith("i/e.")
                && !name.trim { it <= ' ' }.startsWith("@")
                && !RegexUtil.matches("^\\.[A-Za-z0-9].*",
                    name.trim { it <= ' ' })
                && !emptyMatcher.find()
                && !name.trim { it <= ' ' }.startsWith(">")
            ) return false
        }
        // A line ending in two spaces is rejected even if it passed the checks above.
        if (name.endsWith("  ")) return false
        // Duplicates are found ignoring case, so "INT. HOUSE" blocks "int. house". Only the
        // trimmed form is stored.
        if (containsIgnoreCase(autoEnterList, name.trim { it <= ' ' })) return false
        autoEnterList.add(name.trim { it <= ' ' })
        return true
    }
    override fun describeContents(): Int {
        return 0
    }
}
