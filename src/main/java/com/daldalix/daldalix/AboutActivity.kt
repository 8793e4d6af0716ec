/*
 * Shows an About screen with two swipeable tabs: one with details and statistics for the script
 * held by DaldaLixApplication, and one with an HTML about page built from a raw resource.
 * AboutFragment fills the info views, loads a cheat sheet and, for Fountain scripts, starts
 * UpdateStatsTask. That task walks the script's elements counting scene headings, dialogue, action
 * and characters, then fills the stats binding and appends Character and Scene report pages to the
 * shared ScriptTabsAdapter. Each report is a ReportFragment WebView whose character buttons call
 * back into Kotlin through a JavaScript object named "lines". The activity also loads a native ad,
 * applies immersive fullscreen and shows a terms dialog from its menu.
 */
package com.daldalix.daldalix

import android.app.ActivityOptions
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewClientCompat
import androidx.webkit.WebViewFeature

import com.daldalix.daldalix.databinding.AboutBinding
import com.daldalix.daldalix.databinding.AboutStatsBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textview.MaterialTextView

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.lang.ref.WeakReference
import java.nio.charset.Charset
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.regex.Matcher

import kotlinx.coroutines.yield
import kotlinx.parcelize.Parcelize

import unnamed.PrefFlagClickListener

/**
 * Hosts a ViewPager whose adapter starts with AboutFragment and WebFragment; UpdateStatsTask may
 * later append report pages to that same adapter.
 */
class AboutActivity : AppCompatActivity() {
    private lateinit var binding: AboutBinding
    /**
     * Created with the activity; onDestroy releases its native ad.
     */
    private val adManager: AdManager = AdManager()

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Reloads the ad and reapplies the fullscreen flags for the new configuration before
        // passing it on.
        refreshAdAndFullscreen()
        super.onConfigurationChanged(newConfig)
    }

    override fun onDestroy() {
        // Destroys the native ad before the activity is torn down.
        adManager.destroyNativeAd()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the system bars are hidden again after returning from another
        // screen; binding is already set by onCreate at this point.
        refreshAdAndFullscreen()
    }

    class AboutFragment : Fragment() {
        /**
         * Nullable because it exists only between onCreateView and onDestroyView; UpdateStatsTask
         * reads it through the fragment.
         */
        private var statsBinding: AboutStatsBinding? = null

        /**
         * Set in onViewCreated from the application's current script, or an empty Script when none
         * is loaded.
         */
        private lateinit var script: Script

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            statsBinding = AboutStatsBinding.inflate(
                inflater, container,
                false
            )
            return statsBinding!!.root
        }

        override fun onDestroyView() {
            // The binding is cleared when the view goes away; the stats task writes to it in
            // onPostExecute only while it is set.
            statsBinding = null
            super.onDestroyView()
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            try {
                // The paper texture is decoded from assets; a missing or unreadable file only logs
                // the exception and leaves the default background.
                val background = Drawable.createFromStream(requireActivity().assets.open("images/paper.webp"), null)
                statsBinding!!.root.background = background
            } catch (e: IOException) {
                e.printStackTrace()
            }
            if (requireActivity().application != null) {
                val i = requireActivity().intent
                // These views are looked up through the activity's view hierarchy rather than
                // through the fragment's own view.
                val aboutName: MaterialTextView = requireActivity().findViewById(R.id.aboutName)
                val aboutLocation: MaterialTextView = requireActivity().findViewById(R.id.aboutLocation)
                val aboutType: MaterialTextView = requireActivity().findViewById(R.id.aboutType)
                val noAds: MaterialTextView = requireActivity().findViewById(R.id.noAds)
                val orderId: MaterialTextView = requireActivity().findViewById(R.id.orderId)
                val cheatsheet: WebView = requireActivity().findViewById(R.id.aboutCheatSheet)

                // Algorithmic darkening is enabled only in night mode on Android 10 or later, and
                // only when the installed WebView reports the feature.
                if (((requireActivity().resources.configuration.uiMode
                            and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ) {
                    if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
                        WebSettingsCompat.setAlgorithmicDarkeningAllowed(cheatsheet.settings, true)
                    }
                }

                // JavaScript is switched on before loadUrl so the cheat sheet page can run its
                // scripts; the page is a raw resource addressed through the android_res scheme.
                cheatsheet.settings.javaScriptEnabled = true
                cheatsheet.loadUrl("file:///android_res/raw/cheatsheet.html")
                cheatsheet.isVerticalScrollBarEnabled = false
                cheatsheet.isHorizontalScrollBarEnabled = false

                script = try {
                    val app = requireActivity().applicationContext
                    (app as DaldaLixApplication).currentScript
                } catch (e: UninitializedPropertyAccessException) {
                    // Fall back to an empty script when none is loaded
                    Script()
                }

                // The ads-disabled note shows only when the extra is exactly the string "true";
                // the order line also needs an orderId extra, which is substituted into the
                // order_id format string.
                if (i != null && i.getStringExtra("isSubscribedToNoAds") != null &&
                    "true" == i.getStringExtra("isSubscribedToNoAds")
                ) {
                    noAds.visibility = View.VISIBLE
                    noAds.text = resources.getText(R.string.about_ads_disabled)
                    if (i.getStringExtra("orderId") != null) {
                        orderId.text = String.format(
                            requireActivity().getString(R.string.order_id),
                            i.getStringExtra("orderId")
                        )
                        orderId.visibility = View.VISIBLE
                    }
                }

                // Details are filled only when uri is not the Uri.EMPTY instance and the text is
                // non-empty; otherwise the name field reads no_script_loaded.
                if (script.uri !== Uri.EMPTY && script.text !=
                    ""
                ) {
                    aboutName.text = script.getFileName(script.uri)
                    // Uses the first configured locale (the single legacy locale before Android N)
                    // so the length gets that locale's digit grouping; a text of 12345 characters
                    // prints as "12,345" in an English locale.
                    aboutLocation.text = String.format(
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) resources.configuration.locales.get(
                            0
                        ) else
                            resources.configuration.locale,
                        "%s (%,d %s)",
                        script.uri.toString(), script.text.length, getString(R.string.bytes)
                    )
                    String.format(
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            resources.configuration.locales.get(0)
                        else
                            resources.configuration.locale, "%s %,d %s", script.uri, script.text.length,
                        getString(R.string.bytes)
                    )
                    // typeNames is indexed by enum ordinal, so its order must match ScriptTypes. A
                    // null type throws here.
                    aboutType.text = Script.formatNames[script.type!!.ordinal]
                    // Statistics are gathered only for Fountain scripts; the task shows the
                    // about_progress bar while it runs.
                    if (script.type == Script.ScriptTypes.FOUNTAIN) {
                        UpdateStatsTask(this, script, requireActivity().findViewById(R.id.about_progress)).execute()
                    }
                } else {
                    aboutName.setText(R.string.no_script_loaded)
                }
            }
        }


        /**
         * Counts element kinds of a script in doInBackground, then in onPostExecute writes the
         * results into the fragment's stats binding and adds report tabs. The fragment is held
         * strongly, the progress bar only through a weak reference.
         */
        class UpdateStatsTask(private val fragment: AboutFragment, private val script: Script?, progressBar: ProgressBar?) :
            CoroutinesAsyncTask<Void?, Int?, Boolean?>() {
            private val progressBarRef: WeakReference<ProgressBar?>? = WeakReference(progressBar)

            private var intSceneCount = 0
            private var extSceneCount = 0
            private var otherSceneCount = 0
            private var dialogueCount = 0
            private var actionCount = 0
            private var otherCount = 0
            /**
             * Distinct character names in first-seen order, after the trailing match of
             * FNHTMLScript's matcher is removed.
             */
            private val characters = ArrayList<String>()
            /**
             * Every scene heading, upper-cased with leading asterisks, underscores and spaces
             * removed; duplicates are kept.
             */
            private val sceneHeadings = ArrayList<String>()

            override fun onPreExecute() {
                if (progressBarRef != null) progressBarRef.get()!!.visibility = View.VISIBLE
            }

            override fun onProgressUpdate(vararg values: Int?) {
                // Progress runs from 0 to elements.size - 1, so the bar's max is refreshed from
                // the element count on each update.
                if (progressBarRef != null) progressBarRef.get()!!.max = script!!.elements.size
                if (progressBarRef != null) progressBarRef.get()!!.progress = values[0]!!
            }

            override suspend fun doInBackground(vararg params: Void?): Boolean {
                if (script == null) return false
                // The script is prepared again when it is not loaded, has been modified or has no
                // elements, so the counts reflect its current text.
                if (!script.isLoaded || script.isModified || script.elements.size == 0) {
                    script.prepare()
                }
                // Zeroes all six counters through chained assignment before counting.
                otherCount = 0
                actionCount = otherCount
                dialogueCount = actionCount
                otherSceneCount = dialogueCount
                extSceneCount = otherSceneCount
                intSceneCount = extSceneCount
                for (i in 0 until script.elements.size) {
                    // yield() gives the coroutine a suspension point per element, letting
                    // cancellation take effect and other work run, before progress for index i is
                    // published.
                    yield()
                    publishProgress(i)

                    when (script.elements[i].type) {
                        // scene heading
                        12 -> {
                            // Leading *, _ and spaces are dropped before the prefix test: "**INT.
                            // KITCHEN - DAY" becomes "int. kitchen - day" and counts as interior,
                            // while "I/E. CAR" counts as other. The prefix includes its trailing
                            // space, so "INT.KITCHEN" also counts as other.
                            val currentLocationPrefix =
                                script.elements[i].text.replace("^[*_ ]+".toRegex(), "")
                                    .lowercase(Locale.getDefault())
                            if (currentLocationPrefix.startsWith("ext. ")) {
                                extSceneCount++
                            } else if (currentLocationPrefix
                                    .startsWith("int. ")
                            ) {
                                intSceneCount++
                            } else otherSceneCount++
                            sceneHeadings.add(
                                script.elements[i].text.replace("^[*_ ]+".toRegex(), "")
                                    .uppercase(Locale.getDefault())
                            )
                        }
                        // dialogue
                        4 -> {
                            // Dialogue and parenthetical elements share one counter, reported as
                            // Dialog/Parenthetical.
                            dialogueCount++
                        }
                        // parenthetical
                        2 -> {
                            dialogueCount++
                        }
                        // action
                        5 -> {
                            actionCount++
                        }
                        // character
                        1 -> {
                            // The shared matcher is reset to each name and its first match is
                            // removed from the element's text in the script itself. The stored
                            // names and the script's character elements therefore carry the same
                            // text, which ReportFragment relies on when it compares a clicked name
                            // with element text.
                            val m: Matcher = FNHTMLScript.trailingParenthesisMatcher
                            m.reset(script.elements[i].text)
                            script.elements[i].text = m.replaceFirst("")
                            // contains is a linear search, so each name is added once, in the
                            // order it first appears.
                            if (!characters.contains(script.elements[i].text)) characters.add(
                                script.elements[i].text
                            )
                        }
                        else -> otherCount++
                    }
                }
                // onPostExecute does not use this result; it reads the counters and the script
                // directly.
                return false
            }

            override fun onPostExecute(result: Boolean?) {
                // A view destroyed meanwhile has no binding to fill.
                if (fragment.statsBinding == null) return
                // Interior, exterior and other headings together give the scene total; with none,
                // the whole scenes row is hidden.
                var scenesTotal = intSceneCount + extSceneCount
                scenesTotal += otherSceneCount
                if (scenesTotal > 0) {
                    fragment.statsBinding!!.scenes.text =
                        String.format(
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) fragment.resources.configuration.locales.get(
                                0
                            )
                            else fragment.resources.configuration.locale,
                            "%d", scenesTotal
                        )
                } else {
                    fragment.statsBinding!!.aboutScenes.visibility = View.GONE
                }

                // pageCount is read from the script as prepared; a count of zero hides the pages
                // row.
                if (script!!.pageCount > 0) {
                    fragment.statsBinding!!.pages.text = script.pageCount.toString()

                } else {
                    fragment.statsBinding!!.aboutPages.visibility = View.GONE
                }

                if (script.elements.size > 0) {
                    // The breakdown is small HTML rendered through HtmlCompat; every percentage is
                    // taken against the total element count, which is above zero inside this
                    // branch. The Character line shows distinct names, not the number of character
                    // cue elements.
                    val stats = "<b>Total: </b>" + script.elements.size +
                            "<br/>" + "<b>Scene Heading Int.:</b> " +
                            formatCountWithPercent(intSceneCount, script.elements.size) +
                            "<br/>" + "<b>Scene Heading Ext.:</b> " +
                            formatCountWithPercent(extSceneCount, script.elements.size) +
                            "<br/>" + "<b>Scene Heading Other:</b> " +
                            formatCountWithPercent(otherSceneCount, script.elements.size) +
                            "<br/>" + "<b>Scene Heading Total:</b> " +
                            formatCountWithPercent(scenesTotal, script.elements.size) +
                            "<br/>" + "<b>Character:</b> " +
                            formatCountWithPercent(characters.size, script.elements.size) +
                            "<br/>" + "<b>Dialog/Parenthetical:</b> " +
                            formatCountWithPercent(dialogueCount, script.elements.size) +
                            "<br/>" + "<b>Action:</b> " +
                            formatCountWithPercent(actionCount, script.elements.size) +
                            "<br/>" + "<b>Other:</b> " +
                            formatCountWithPercent(otherCount, script.elements.size)

                    fragment.statsBinding!!.stats.text = HtmlCompat.fromHtml(
                        stats, HtmlCompat.FROM_HTML_MODE_LEGACY
                    )
                } else {
                    fragment.statsBinding!!.aboutStats.visibility = View.GONE
                }
                // Words are runs of text between whitespace: "one two  three" splits into 3.
                val wordCount: Int = script.text.split("\\s+".toRegex()).toTypedArray().size

                if (wordCount != 0) {
                    fragment.statsBinding!!.aboutWordCount.text = Integer.toString(wordCount)
                } else {
                    fragment.statsBinding!!.aboutWords.visibility = View.GONE
                }

                if (script.elements.size > 0) {
                    // Shows the number of distinct names; the row is hidden only when the script
                    // has no elements.
                    fragment.statsBinding!!.characterCount.text = characters.size.toString()
                } else fragment.statsBinding!!.aboutCharacterCount.visibility = View.GONE

                // Report tabs are added only when there is something to list, Characters before
                // Scenes.
                if (characters.size > 0)
                    addReportTab(characters.size, "Character", characters)

                if ((scenesTotal) > 0)
                    addReportTab((scenesTotal), "Scene", sceneHeadings)

                if (progressBarRef != null) progressBarRef.get()!!.visibility = View.GONE

            }

            /**
             * Appends one report page: adds a tab to the activity's TabLayout, builds the HTML
             * report, appends a ReportFragment and its title to the ScriptTabsAdapter that
             * onCreate installed, then notifies the adapter.
             */
            private fun addReportTab(totalCount: Int, type: String, stringArrayList: ArrayList<String>) {

                // Returns quietly when the fragment is no longer attached to an activity or no
                // script was given.
                if (fragment.activity == null || script == null) {
                    return
                }

                val tabLayout: TabLayout = fragment.requireActivity().findViewById(R.id.about_pager_tabs)

                val tab: TabLayout.Tab = tabLayout.newTab()
                tab.text = type + "s"

                tabLayout.addTab(tab)

                val viewPager: ViewPager = fragment.requireActivity().findViewById(R.id.about_pager)
                val adapter = viewPager.adapter as ScriptTabsAdapter

                val reportFragment = ReportFragment()
                reportFragment.script = script

                // The header holds the type and report label, the script's file name and the
                // current date and time in the default format.
                val report = StringBuilder("<html><body><b><h2>").append(type).append(' ').append(fragment.getString(R.string.report)).append("</h2></b><h3>").append(
                    script.getFileName(script.uri)).append(
                    "</h3>")
                    .append(
                        DateFormat.getDateTimeInstance().format(Date())
                    )
                    .append(
                        "<p/>"
                    )

                // Only the character report carries the explanatory note.
                if(type == "Character") {
                    report.append(fragment.getString(R.string.character_report_note))
                    report.append("<p/>") }

                for ((count, shead) in stringArrayList.withIndex()) {

                    // Rows alternate background colours by index: even rows #C8E6C9, odd rows
                    // #E8F5E9.
                    report.append("<div style=\"width:100%; font-size:20sp; background:").append(if (count % 2 == 0) "#C8E6C9" else "#E8F5E9").append("\">")
                    // Character rows become buttons whose value is the HTML-encoded name; a click
                    // passes the decoded value to performClick on the object registered as "lines"
                    // in ReportFragment. Scene rows are plain encoded text.
                    report.append(
                            if (type == "Character") {
                                "<button type=\"button\" height=\"20sp\" style=\"border-radius:4px;background-color:transparent;outline:none;border:none;font-size:20px;\" value=\"" +
                                        TextUtils.htmlEncode(shead) +
                                        "\" onclick=\"lines.performClick(this.value);\"><img src=\"file:///android_asset/svg/screenplay_icon.svg\" height=\"15sp\"> " +
                                        TextUtils.htmlEncode(shead) +
                                        "</button> "
                            } else TextUtils.htmlEncode(shead)
                    )

                    report.append("</div>")
                }

                // The footer pluralises the type: a total of 1 gives "Total: 1 Character", 3 gives
                // "Total: 3 Characters".
                report.append("<br/> Total: ").append(totalCount).append(' ').append(type).append(if(totalCount> 1) "s" else "").append("</body></html>")


                reportFragment.reportHtml = report.toString()
                // The fragment list and the titles list are appended together so page positions
                // and titles stay aligned.
                adapter.fragments.add(reportFragment)

                adapter.titles!!.add(type +"s")

                adapter.notifyDataSetChanged()
                // Each added page raises the offscreen limit by one, so the ViewPager keeps every
                // page alive instead of destroying and recreating report views.
                viewPager.offscreenPageLimit = viewPager.offscreenPageLimit + 1
            }
        }

        companion object {
            /**
             * Formats a count with its share of the whole to two decimals, using Locale.US so the
             * decimal separator is a dot: 3 of 40 gives "3 (7.50%)". Callers pass the element
             * count only when it is above zero.
             */
            private fun formatCountWithPercent(current: Int, constant: Int): String {
                return current.toString() + " (" + String.format(
                    Locale.US,
                    "%.02f",
                    (current * 100.0 / constant).toFloat()
                ) + "%)"
            }
        }
    }

    /**
     * Shows one report as HTML in a WebView and, for character reports, renders a selected
     * character's lines when a name button is clicked.
     */
    class ReportFragment : Fragment() {
        /**
         * Set by addReportTab before the fragment is handed to the adapter.
         */
        var reportHtml: String? = null
        /**
         * Must be set before a character button is clicked, since performClick reads its elements,
         * file name and stylesheet.
         */
        lateinit var script: Script

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

            if(reportHtml == null) {
                // Show an error message instead of crashing when no report was set
                reportHtml = getString(R.string.error_missing_report)
            }

            // The WebView is created in code and is the fragment's whole view.
            val webview = WebView(requireActivity())

            if (((requireActivity().resources.configuration.uiMode
                        and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            ) {
                if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
                    WebSettingsCompat.setAlgorithmicDarkeningAllowed(webview.settings, true)
                }
            }

            webview.isVerticalScrollBarEnabled = false
            webview.isHorizontalScrollBarEnabled = false
            // Loads the report with the app's assets folder as base URL, so relative resource
            // paths resolve there.
            webview.loadDataWithBaseURL("file:///android_asset/", reportHtml!!, "text/html", "utf-8", null)
            // JavaScript is needed for the character buttons in the report
            webview.settings.javaScriptEnabled = true
            // Methods annotated with @JavascriptInterface are callable from page script as
            // lines.performClick(...). WebView invokes them off the main thread, which is why the
            // new page is loaded through webview.post.
            webview.addJavascriptInterface(object : Any() {
                @JavascriptInterface
                fun performClick(clickString: String) {

                    // Returns when the fragment is detached, since getString below needs a
                    // context.
                    if (activity == null) {
                        return
                    }
                    val str = StringBuilder()

                    // The page styles come from the script's ScriptCSS asset plus a round floating
                    // close button; trimIndent strips the literal's common leading indentation.
                    str
                        .append(
                            ("\n                                <html><head>\n                                <style>\n                                "
                                    + script.readAsset("css/ScriptCSS.css")
                                    + "\n                                .fab {\n                                   width: 70px;\n                                   height: 70px;\n                                   background-color: #689F38;\n                                   border-radius: 50%;\n                                   box-shadow: 0 6px 10px 0 #666;\n                                   transition: all 0.1s ease-in-out;\n                                   font-size: 30px;\n                                   color: white;\n                                   text-align: center;\n                                   line-height: 75px;\n                                }\n                                .fab:hover {\n                                   box-shadow: 0 6px 14px 0 #666;\n                                   transform: scale(1.05);\n                                }\n                                </style>\n                                ").trimIndent()
                        )

                    str.append("<script>function back() {\nhistory.back()\n}</script></head><body>\n<article><section>")
                    str.append(
                        "\n                                "
                                + "<span style=\"position: absolute;right: 16px\"><div class=\"fab\" onclick=\"javascript:back()\"> &#10005;</div></span>"
                                + "\n                                <p class=\"action\"><b>" + TextUtils.htmlEncode(
                            clickString
                        ) + " " + getString(R.string.report) + "</b></p><p class=\"action\">" + (
                                script.getFileName(script.uri)
                                ) + "</p>" + "\n                                <p class=\"action\">Date: " + DateFormat.getDateTimeInstance().format(
                            Date()
                        ) + " </p>\n                                "
                    )

                    // pSelected tracks whether the walk is inside the clicked character's block: a
                    // matching cue turns it on, any other cue turns it off, and elements of other
                    // types leave it unchanged.
                    var pSelected = false

                    var clickCount = 0

                    // Element types: 1 character, 2 parenthetical, 4 dialogue
                    for (s: FNElement in script.elements) {
                        if (s.type == 1 && s.text == clickString) {
                            pSelected = true
                        } else if (s.type == 1) {
                            pSelected = false
                        }

                        // Inside a selected block only character, parenthetical and dialogue
                        // elements are written. For cues A, dialogue, B, dialogue, A,
                        // parenthetical, dialogue, clicking A writes five paragraphs and counts 2
                        // lines.
                        if (pSelected && (s.type == 1 || s.type == 2 || s.type == 4)) {
                                val style =
                                    when (s.type) {
                                    1 -> "character"
                                    2 -> "parenthetical"
                                    4 -> "dialogue"
                                    else -> "character"
                                }
                            str.append("<p class=\"").append(style).append("\">")
                            str.append(TextUtils.htmlEncode(s.text))
                            str.append("</p>")
                            if (s.type == 1) {
                                ++clickCount
                            }
                        }
                    }

                    // The total counts matching cues and is pluralised except for exactly one:
                    // "Total: 1 line", "Total: 2 lines".
                    str.append("<p>Total: ").append(clickCount).append(" line").append(if(clickCount == 1) "" else "s").append("</p>")

                    str
                        .append(
                            "<span style=\"position:absolute;right: 16px;\"><div class=\"fab\" onclick=\"javascript:back();\"> &#10005; </div></span>"
                        )
                        .append(
                            "</section></article></body></html>"
                        )

                    // Loading the new page adds it to the WebView history, so the close button's
                    // history.back() returns to the report.
                    webview.post {
                        webview.loadDataWithBaseURL("file:///android_asset/", str.toString(), "text/html", "utf-8", null)
                    }
                }
            }, "lines")

            return webview
        }
    }

    @Parcelize
    class WebFragment : Fragment(), Parcelable {
        private var appVersion: String? = null
        /**
         * A fixed build time in milliseconds since the epoch, shown after the created label.
         */
        private val createdDate = Date("1710107862273".toLong())

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            val webview = WebView(requireActivity())

            if (((requireActivity().resources.configuration.uiMode
                        and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            ) {
                if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
                    WebSettingsCompat.setAlgorithmicDarkeningAllowed(webview.settings, true)
                }
            }

            try {
                // The PackageInfoFlags overload of getPackageInfo exists only from Android 13;
                // older versions use the int-flag overload. A missing package only logs the
                // exception.
                appVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    requireActivity().packageManager.getPackageInfo(
                        requireContext().packageName,
                        PackageManager.PackageInfoFlags.of(PackageManager.GET_META_DATA.toLong())
                    ).versionName
                else
                    requireActivity().packageManager.getPackageInfo(
                        requireContext().packageName,
                        PackageManager.GET_META_DATA
                    ).versionName
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }

            webview.isVerticalScrollBarEnabled = false
            webview.isHorizontalScrollBarEnabled = false
            webview.settings.javaScriptEnabled = true
            webview.webViewClient = object : WebViewClientCompat() {

                // Non-web schemes return false so the WebView handles them itself; http and https
                // links go to an ACTION_VIEW intent, and returning true stops the WebView from
                // navigating.
                override fun shouldOverrideUrlLoading(
                    view: WebView, request: WebResourceRequest
                ): Boolean {
                    // Force links to open in external activity
                    if (Uri.parse(request.url.toString()).scheme != "http" &&
                        Uri.parse(
                            request.url.toString()
                        ).scheme != "https"
                    ) {
                        return false
                    }
                    val t = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(request.url.toString())
                    )
                    // Scene transition options are passed on Android 12L and later; earlier
                    // versions start the activity with no options.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2)
                        startActivity(
                            t,
                            ActivityOptions.makeSceneTransitionAnimation(activity).toBundle()
                        )
                    else
                        startActivity(t, null)

                    return true
                }

                // After the page loads, the element with id notBrazil is hidden when
                // DaldaLix.isBrazilLocale returns true.
                override fun onPageFinished(view: WebView, url: String) {
                    try {
                        if (DaldaLix.isBrazilLocale(requireContext())) {
                            webview.evaluateJavascript("document.getElementById(\"notBrazil\").style.display=\"none\";", null)
                        }
                    } catch (e: IllegalStateException) {
                        // Thrown when the fragment is no longer attached, so the string comes
                        // from the view's context
                        Log.e("DaldaLix", view.context.getString(R.string.error), e)
                    }

                }
            }

            // The current year replaces the <!--thisyear--> placeholder.
            val currentDate = Calendar.getInstance()
            val thisYear = currentDate.get(Calendar.YEAR)

            val writer = StringBuilder()
            val aboutFile = resources.openRawResource(R.raw.about)
            val charSet = Charset.forName("UTF-8")
            val isReader = InputStreamReader(aboutFile, charSet)
            val reader = BufferedReader(isReader, 8192)
            try {
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    // Each line has both placeholders replaced and is followed by the platform
                    // line separator produced by %n.
                    writer.append(
                        line
                            ?.replace(
                                "<!--version-->",
                                "$appVersion<br/>${getString(R.string.created)} ${
                                    DateFormat.getDateTimeInstance().format(
                                        createdDate
                                    )
                                }"
                            )
                            ?.replace(
                                "<!--thisyear-->",
                                thisYear.toString()
                            )
                    )
                    writer.append(String.format("%n"))
                }
                aboutFile.close()
                reader.close()

            } catch (e: IOException) {
                e.printStackTrace()
            }

            // A null base URL loads the page without a base for relative links.
            webview.loadDataWithBaseURL(null, writer.toString(), "text/html", "utf-8", null)

            return webview
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        when (item.itemId) {
            // The legal item shows the readme in a dialog that back presses and outside taps
            // cannot dismiss; its only button is the agree button with a PrefFlagClickListener.
            R.id.legal -> {
                val builder =
                    MaterialAlertDialogBuilder(this@AboutActivity, R.style.AlertDialogTheme)
                builder.setCancelable(false)
                builder.setTitle(R.string.t_and_c)

                val message = StringBuilder()
                val readme = resources.openRawResource(R.raw.readme)
                val utf8 = Charset.forName("UTF-8")
                val isReader = InputStreamReader(readme, utf8)
                val reader = BufferedReader(isReader, 8192)
                // The readme is read line by line; the finally block closes the reader and the
                // stream whether reading succeeds or fails.
                try {
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        message.append(line)
                        message.append(String.format("%n"))
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                } finally {
                    reader.close()
                    readme.close()
                }

                builder.setMessage(message.toString())

                builder.setPositiveButton(R.string.about_i_agree, PrefFlagClickListener(0, this))
                builder.create().show()
                return true
            }
            else -> {}
        }
        // Other items, including Home/Up, fall through to the default handling.
        return super.onOptionsItemSelected(item)
    }

    // The inline version of the job PrefFlagClickListener does in full; kept, no longer called.
    private fun setAgreeButtonInline(builder: MaterialAlertDialogBuilder) {
        builder.setPositiveButton(
            R.string.about_i_agree
        ) { _, _ ->
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("tcagree", true).apply()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.about_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    private fun refreshAdAndFullscreen() {
        // Loads the native ad into the about layout, telling AdManager whether the no-ads extra is
        // exactly "true", then hides the system bars when the fullscreenmode preference is on.
        // That preference defaults to on unless DaldaLix.isChromebook() returns true.
        adManager.loadAd(
                this, binding.adViewAboutLayout, getString(R.string.ad_unit_about_native),
                intent.getStringExtra("isSubscribedToNoAds") != null && "true" == intent.getStringExtra(
                "isSubscribedToNoAds"
            )
        )

        val sharedPref: SharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(applicationContext)

        if (sharedPref.getBoolean("fullscreenmode", !DaldaLix.isChromebook())) {
            // Low profile, hidden navigation, fullscreen and immersive sticky together hide the
            // status and navigation bars, which return only briefly after a swipe from the edge.
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true) // Force AppCompat vector support
        // The theme is set before super.onCreate so it applies when views are inflated.
        setTheme(R.style.Theme_DaldaLix)
        super.onCreate(savedInstanceState)
        window.allowEnterTransitionOverlap = true

        binding = AboutBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Fragments and titles are listed in the same order, info then about, so each tab's title
        // matches its page.
        val aboutFragments = ArrayList<Fragment>()
        aboutFragments.add(AboutFragment())
        aboutFragments.add(WebFragment())

        // Extract string resources to a variable
        val aboutInfo = getString(R.string.about_info)
        val aboutDaldaLix = getString(R.string.about_daldalix)

        // Create a list of tabTitles and initialize it with the extracted values
        val tabTitles: ArrayList<CharSequence> = ArrayList(listOf(aboutInfo, aboutDaldaLix))

        // Create fragments and add them to the viewPager's adapter
        val adapter = ScriptTabsAdapter(
            supportFragmentManager,
            aboutFragments,
            this,
            tabTitles
        )
        binding.aboutPager.adapter = adapter
        binding.aboutPagerTabs.setSelectedTabIndicatorColor(
            ContextCompat.getColor(
                this,
                R.color.floating_action_button
            )
        )
        binding.aboutPagerTabs.setBackgroundColor(ContextCompat.getColor(this, R.color.DSActionBarColorPrimary))
        // setupWithViewPager builds the tabs from the adapter's page titles and keeps tab
        // selection and paging in sync.
        binding.aboutPagerTabs.setupWithViewPager(binding.aboutPager)
        if (supportActionBar != null) {
            // Zero elevation removes the shadow between the action bar and the tab strip.
            supportActionBar!!.elevation = 0f
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

    }

    companion object {
        const val INITIAL_STATE = 0
    }
}
