package com.daldalix.daldalix

import android.app.ProgressDialog
import android.content.SharedPreferences
import android.net.Uri
import android.os.Parcelable
import android.text.SpannableString
import android.text.TextWatcher
import android.util.Log
import android.widget.ImageButton
import android.widget.Toast
import androidx.fragment.app.Fragment
import kotlinx.parcelize.Parcelize

import unnamed.HtmlTags

/**
 * Edit screenplay text
 *
 * Holds the editable screenplay text and runs the export, conversion and
 * scene renumbering tasks for it.
 */
@Parcelize
class ScriptEditFragment : Fragment(), TextWatcher, Parcelable
{
    var script: Script? = null
    lateinit var editText: DSMultiAutoCompleteTextView
    lateinit var saveButton: ImageButton
    var progressDialog: ProgressDialog? = null
    var memoryClass = 0
    var styledText: SpannableString? = null
    var preferences: SharedPreferences? = null
    var editorMode = 0

    /**
     * Asynchronously save the script as HTML, with the screen stylesheet embedded
     * in place of the stylesheet links.
     */
    class SaveHTMLTask(val fragment: ScriptEditFragment) : CoroutinesAsyncTask<Uri,Void,TaskResultHolder>()
    {

        override fun doInBackground(vararg uris: Uri?): TaskResultHolder
        {
            // Both the script and a non-null Uri must be set before execute, or this throws in the
            // background.
            val script = fragment.script!!
            val uri = uris[0]!!

            // Render first so that output reflects the current script text.
            script.render()
            // The exact link pair is replaced by an inline copy of ScriptCSS.css, so the exported
            // file needs no android_asset URLs. The match is case-sensitive, and if the rendered
            // links differ at all, the output is saved unchanged.
            var result = script.saveToUri(uri,
            script.output.replace("<link rel=\"alternative stylesheet\" disabled=\"true\" media=\"print\" type=\"text/css\" href=\"file:///android_asset/css/Print.css\" id=\"paper\" title=\"paper\"/><link rel=\"stylesheet\" type=\"text/css\" media=\"screen\" href=\"file:///android_asset/css/ScriptCSS.css\" id=\"view\" title=\"view\"/>",
                HtmlTags.concat("<style>",
                    script.readAsset("css/ScriptCSS.css"),
                    "</style>"),false))

            return TaskResultHolder(result, uris[0]!!)
        }

        override fun onPostExecute(taskResultHolder: TaskResultHolder?)
        {
            // don't show messages if activity not active
            if (!fragment.requireActivity().isFinishing)
            {
                // cancel progress dialog
                if (fragment.progressDialog != null)
                {
                    // dismiss can throw IllegalArgumentException when the dialog's window is
                    // already gone. progressDialog is cleared only when dismiss succeeds.
                    try
                    {
                        fragment.progressDialog!!.dismiss()
                        fragment.progressDialog = null
                    }
                    catch (e: IllegalArgumentException){
                        Log.e("DaldaLix/SEF", fragment.getString(R.string.error),e)
                    }
                }
                // create error/success message
                if (taskResultHolder!!.success)
                {
                    fragment.showMessage(
                        fragment.getString(R.string.toast_html_exported),
                        2
                    )
                }
                else
                {
                    fragment.showMessage(
                        fragment.getString(R.string.toast_therewasaproblemexportinghtml),
                        4
                    )
                }
            }
        }
    }

    // The uri is a constructor parameter only, not a property, so callers can read only success.
    class TaskResultHolder(val success: Boolean, uri: Uri)

    class SaveFDXTask(val fragment: ScriptEditFragment) : CoroutinesAsyncTask<Uri, Void, Boolean>()
    {

        override fun doInBackground(vararg uris: Uri?): Boolean
        {
            val uri = uris[0]!!
            val script = fragment.script!!
            return script.saveToUri(uri, script.documentString)
        }

        override fun onPostExecute(success: Boolean?)
        {
            // don't show messages if activity not active or fragment detached
            if (!fragment.requireActivity().isFinishing && fragment.isAdded)
            {

                // cancel progress dialog
                if (fragment.progressDialog != null)
                {
                    try
                    {
                        fragment.progressDialog!!.dismiss()
                        fragment.progressDialog = null
                    }
                    catch (e: IllegalArgumentException){
                        Log.e("DaldaLix/SEF", fragment.getString(R.string.error),e)
                    }
                }
                // create error/success message
                if (success!!)
                {
                    fragment.showMessage(
                        fragment.getString(R.string.toast_fdx_exported),
                        2
                    )
                }
                else
                {
                    fragment.showMessage(
                        fragment.getString(R.string.toast_therewasaproblemeportingfdx),
                        4
                    )
                }
            }
        }

    }

    class ConvertFD2FountainTask(val fragment: ScriptEditFragment) : CoroutinesAsyncTask<Void, Void, Boolean>()
    {

        override fun doInBackground(vararg voids: Void?): Boolean
        {
            // Any import failure becomes false, so it ends in the conversion-failed message rather
            // than escaping the task.
            val success = try
            {
                fragment.script!!.importFinalDraft()
                true
            }
            catch (e: Exception) {
                Log.e("DaldaLix/SEF", fragment.getString(R.string.error), e)
                false
            }
            return success
        }

        override fun onPostExecute(success: Boolean?)
        {
            // don't show messages if activity not active
            if (!fragment.requireActivity().isFinishing)
            {
                // cancel progress dialog
                if (fragment.progressDialog != null)
                {
                    try
                    {
                        fragment.progressDialog!!.dismiss()
                        fragment.progressDialog = null
                    }
                    catch (e: IllegalArgumentException) {
                        Log.e("DaldaLix/SEF", fragment.getString(R.string.error), e)
                    }
                }
                if (success!!)
                { // then
                    // The type is switched before the view refresh and the naming dialog, so both
                    // see a Fountain script.
                    fragment.script!!.type = Script.ScriptTypes.FOUNTAIN
                    val mainActivity = fragment.requireActivity() as DaldaLix
                    mainActivity.scriptViewFragment?.showText(fragment.script!!.output)
                    fragment.showNewScreenplayDialog(
                        ScriptEditFragment.Companion.ReasonsForChooseNewScreenplayNameDialog.CURRENT_FILE_URI_BAD)
                }
                else
                {
                    val text = fragment.getString(R.string.error_conversion_failed)
                    fragment.showMessage(text, 4)
                }
            }
        }
    }

    class RenumberScenesTask(
        val fragment: ScriptEditFragment, val lines: Array<String>,
        val omitNumbers: Boolean) : CoroutinesAsyncTask<Void, Void, Void>()
    {

        var output: StringBuffer? = StringBuffer()

        override fun doInBackground(vararg voids: Void?): Void? {
            try
            {
                var sceneCount = 1
                var lineCount = 0
                // track if we have empty lines before
                var emptyLines = 0
                // iterate lines
                val max = lines.size
                var i = 0
                while (i < max)
                {
                    var s = lines[i]
                    lineCount++
                    // a line starting with a single '.' is a forced scene heading;
                    // any other line may still be a regular scene heading
                    if (s.length <= 1 || s[0] != '.' || s[1] == '.')
                    {
                        // The heading matcher tests the trimmed line, but the number matcher below
                        // is reset with the untrimmed line.
                        val scenesMatcher = FastFountainParser.sceneHeadingMatcher
                        val trimmed = s.trim { it <= ' ' }
                        scenesMatcher.reset(trimmed)
                        // scene headings should be preceded by blank line or be the first
                        // line in document
                        if (lineCount == 1 || emptyLines > 0)
                        {
                            // check if this is a valid scene heading
                            if (scenesMatcher.find())
                            {
                                // remove scene numbers if exists
                                val m = FastFountainParser.sceneNumberMatcher
                                m.reset(s)
                                if (m.find())
                                    // This strips a trailing number with its leading whitespace.
                                    // For example, "INT. HOUSE - DAY #12#" becomes "INT. HOUSE -
                                    // DAY", and then gets " #3#" if it is the third heading.
                                    s = Regex("\\s+#([^\\n#]*?)#\\s*$").replace(s, "");

                                // append scene number
                                if (!omitNumbers)
                                    // sceneCount starts at 1 and advances only when a number is
                                    // appended. Forced and regular headings share one sequence.
                                    s += " #" + sceneCount++ + "#"
                                output!!.append(s + "\n")
                                // A numbered heading is not blank, so the next line needs its own
                                // blank line before it to count as a heading.
                                emptyLines = 0
                                i++
                                continue
                            }
                        }
                        // not a valid scene heading, increase empty lines count if this
                        // is empty line
                        if (s == "")
                            emptyLines++
                        else
                            emptyLines = 0
                        // Every line, including the last, gets a "\n", so the result always ends
                        // with a newline.
                        output!!.append(s + "\n")
                        i++
                    }
                    else
                    {
                        // forced scene heading: remove scene numbers if exists
                        emptyLines = 0
                        val m = FastFountainParser.sceneNumberMatcher
                        m.reset(s)
                        if (m.find())
                            s = Regex("\\s+#([^\\n#]*?)#\\s*$").replace(s, "");

                        // append scene number
                        if (!omitNumbers)
                        {
                            //i.e. if needs renumber
                            s += " #" + sceneCount++ + "#"
                            output!!.append(s + "\n")
                        }
                        else
                            output!!.append("$s\n")
                        i++
                    }
                }
            }
            catch (e: Exception)
            {
                // Any exception discards the partial output. A null output makes onPostExecute
                // show an error instead of replacing the editor text.
                output = null
            }
            return null
        }

        override fun onPostExecute(`null`: Void?) {
            // don't show messages if activity not active
            if (!fragment.requireActivity().isFinishing)
            {
                // set result to EditText
                if (output != null)
                {
                    // This replaces the whole editor content with the renumbered text.
                    fragment.editText.setText(output!!.toString())
                }
                else
                {
                    val text = fragment.getString(R.string.error)
                    Toast.makeText(fragment.requireContext(), text, Toast.LENGTH_LONG).show()
                }
                // cancel progress dialog
                if (fragment.progressDialog != null)
                {
                    try
                    {
                        fragment.progressDialog?.dismiss()
                        fragment.progressDialog = null
                    }
                    catch (e: IllegalArgumentException)
                    {
                        Log.e("DaldaLix/SEF", fragment.getString(R.string.error), e)
                    }
                }
            }

        }

        override fun onPreExecute()
        {
            // The dialog is shown only if the caller created it beforehand.
            if (fragment.progressDialog != null)
            {
                fragment.progressDialog!!.show()
            }
        }
    }

}
