/*
 * Scans the loaded Fountain script for likely writing issues, called clams, and shows the hits one
 * at a time. loadClams builds the regex checks, each tied to a list of element type numbers.
 * digForClams hands every pair of element and clam to digForClamsElement, then adds the
 * script-wide hits from findSimilarNames and findRepeatedElements, all into the shared dugClams
 * list. A dig runs only while the digging flag is clear, and the dig itself never empties
 * dugClams, so any caller that digs again must clear it first. Screens are drawn by job classes
 * launched on the main thread, and touch swipes and D-pad keys go to the swipeLeft and swipeRight
 * objects.
 */
package com.daldalix.daldalix

import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.text.method.ScrollingMovementMethod
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View

import androidx.annotation.UiThread
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import androidx.core.view.MenuProvider
import androidx.preference.PreferenceManager

import com.daldalix.daldalix.compare.DiffMatchPatch
import com.daldalix.daldalix.compare.DiffMatchPatch.Diff
import com.daldalix.daldalix.databinding.ClamdiggerMainBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.util.Locale

import kotlin.math.abs
import kotlin.math.max

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/*
 * ClamDigger
 * Search attempts to find grammar, spelling, style, and other issues.
 */
class ClamDiggerActivity : AppCompatActivity(), GestureDetector.OnGestureListener {

    /**
     * Every touch is fed to this detector, but this activity's own listener callbacks all return
     * false or do nothing, so swipes are actually decided from downX and lastX in onTouchEvent.
     */
    private lateinit var gestureDetector: GestureDetector
    /**
     * X position in pixels of the last ACTION_DOWN; onTouchEvent compares it with lastX from the
     * following ACTION_UP to decide whether a swipe happened and which way it went.
     */
    private var downX = 0.0f
    private var lastX = 0.0f
    /**
     * Checked and set inside digForClams' synchronized block and checked again by digAgain, so a
     * dig requested while another is in progress does nothing.
     */
    private var digging = false      // true while getting ready or actively digging
    /**
     * Reassigned from the default shared preferences in digForClams, findSimilarNames and
     * onResume, so a switch changed in settings applies from the next dig; the dig reads the
     * "<clam name>-enabled" keys from it.
     */
    lateinit var prefs : android.content.SharedPreferences
    var menuItem : MenuItem? = null
    var printDoer : PrintDoer? = null
    lateinit var clamdiggerMainBinding : ClamdiggerMainBinding
    /**
     * Starts empty and is replaced by a whole new list when clams are loaded; the index j in
     * digForClams is a position in this list.
     */
    var clams : ArrayList<Clam> = ArrayList()
    /**
     * digForClams appends in this order: whatever digForClamsElement adds, element by element and
     * clam by clam, then similar-name hits, then repeated-element hits; showClam and the display
     * jobs take positions in this list.
     */
    val dugClams : ArrayList<DugClam> = ArrayList()
    /**
     * The default object's swipe does nothing; because the field is a var, an object with its own
     * swipe can be assigned to react to left swipes and D-pad left.
     */
    var swipeLeft = DoSwipeLeft()
    var swipeRight = DoSwipeRight()
    /**
     * Both patterns are compiled once for the activity, because characterName runs for every type
     * 1 element in findSimilarNames and findRepeatedElements.
     */
    private val htmlStripRegex = FNHTMLScript.continuedPattern.toRegex()
    private val fountainStripRegex = FNHTMLScript.trailingParenthesisPattern.toRegex()
    /**
     * Loads into adViewClamDigLayout each time updateAd runs, and its native ad is released in
     * onDestroy.
     */
    private val adManager : AdManager = AdManager()


    companion object {
        const val ZERO_VALUE : Int = 0


        @UiThread
        fun digForClams(activity: ClamDiggerActivity) {
            // The lock together with the digging flag makes a dig that starts while the flag is
            // set return without doing anything; the flag is cleared only at the end of this
            // block.
            synchronized(activity) {
                // Read again at each dig, so preference switches changed since the last dig apply
                // to this scan.
                activity.prefs = PreferenceManager.getDefaultSharedPreferences(activity.applicationContext)
                if (!activity.digging) {
                    activity.digging = true
                    val scr = (activity.applicationContext as DaldaLixApplication).currentScript
                    // Only a script with a URI, non-blank text and Fountain type is dug; for
                    // example, a script whose text is only spaces fails the trim check and goes to
                    // the no-script branch below.
                    if (scr.uri != Uri.EMPTY && scr.text.trim() != "" && scr.type == Script.ScriptTypes.FOUNTAIN) {
                        scr.prepare()

                        // Elements form the outer loop and clams the inner one, so a script of 100
                        // elements with the 28 clams from loadClams makes 2800 calls; hits from
                        // one element sit together in dugClams.
                        for (i in 0 until scr.elements.size) { //for elements
                            for (j in 0 until activity.clams.size) {
                                // runBlocking does not move this work off the calling thread, so
                                // the whole scan runs on the UI thread.
                                // A clam is tried only on its own element types, and only when
                                // its "<name>-enabled" preference is on (the default is on). Each
                                // element adds at most one hit per clam, however many matches it
                                // holds; hitCount counts matching elements.
                                runBlocking {
                                    digForClamsElement(activity, j, scr, i)
                                }
                            }
                        }
                        // findSimilarNames and findRepeatedElements compare character names
                        // without "(CONT'D)" and extensions, leaving the script's elements as they are.
                        if (activity.prefs.getBoolean("Similar character names-enabled", true)) {
                            activity.dugClams.addAll(activity.findSimilarNames())
                        }
                        // With else-if, findRepeatedElements runs at most once, whenever either of
                        // its two preferences is on. It checks each preference again itself, so
                        // with scene headings off and characters on it still runs, but reports
                        // only repeated characters.
                        if (activity.prefs.getBoolean("Repeated scene heading-enabled", true)) {
                            activity.dugClams.addAll(activity.findRepeatedElements())
                        } else
                            if (activity.prefs.getBoolean("Repeated character-enabled", true)) {
                                activity.dugClams.addAll(activity.findRepeatedElements())
                            }

                        // launch hands the block to the main dispatcher instead of running it
                        // here, so the first hit is drawn after this synchronized block has
                        // finished and digging is false again.
                        if (activity.dugClams.size != 0) {
                            MainScope().launch {
                                // The first hit is shown; Next, Back and swipes reach the others.
                                DigForClamsShowItem(activity, 0).run()
                                activity.clamdiggerMainBinding.clamDiggerDigAgainButton.isEnabled = true
                            }
                        } else {
                            MainScope().launch {
                                DigForClamsNothingFound(activity).run()
                                activity.clamdiggerMainBinding.clamDiggerDigAgainButton.isEnabled = true
                            }
                        }
                    } else {
                        // Runs inline rather than launched, so the no-script status text written
                        // on the next line comes after anything this job sets.
                        DigForClamsNothingFound(activity).run()
                        activity.clamdiggerMainBinding.clamdiggerStatus.text = activity.getString(R.string.no_script_loaded)
                        activity.clamdiggerMainBinding.clamDiggerDigAgainButton.isEnabled = true
                    }
                    // Cleared before the launched result blocks run, so another dig can start as
                    // soon as this call returns.
                    activity.digging = false
                }
            }
        }


        // Shows the 'About ClamDigger' screen
        @UiThread
        fun showAbout(activity: ClamDiggerActivity) {
            // The builder takes the AlertDialogTheme style here; AboutDialogJob, launched on the
            // main dispatcher, uses it to show the dialog.
            val builder = MaterialAlertDialogBuilder(activity, R.style.AlertDialogTheme)
            CoroutineScope(Dispatchers.Main).launch {
                AboutDialogJob(builder, activity).run()
            }
        }

        // Shows a clam that has been dug up
        // index is its position, count the number of hits and found how often the clam was found
        @UiThread
        fun showClam(activity: ClamDiggerActivity, clam: DugClam, index: Int, count: Int = 0, found: Int = 0) {
            // Queued on the main dispatcher, so the calling code finishes before ShowClamJob draws
            // the clam.
            MainScope().launch {
                activity.showClam(clam, index, count, found)
            }
        }

        // The inline versions of jobs that digForClamsElement, DigForClamsShowItem, AboutDialogJob and
        // ShowClamJob do in full; kept, no longer called.
        private fun digForClamsElementInline(activity: ClamDiggerActivity, j: Int, scr: Script, i: Int) {
            val clam = activity.clams[j]
            val element = scr.elements[i]
            if (clam.appliesTo(element)
                && activity.prefs.getBoolean(clam.name + "-enabled", true)
                && clam.regex.containsMatchIn(element.text)
            ) {
                clam.hitCount++
                activity.dugClams.add(DugClam(clam, element.type, element.text, element))
            }
        }

        private fun showFirstClamInline(activity: ClamDiggerActivity) {
            showClam(activity, activity.dugClams[0], 0, 0, 0)
        }

        private fun showAboutInline(builder: MaterialAlertDialogBuilder) {
            builder.setTitle(R.string.clamDigger)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }

        private fun showClamInline(activity: ClamDiggerActivity, clam: DugClam) {
            activity.clamdiggerMainBinding.clamdiggerElement.text = clam.clam.name
            activity.clamdiggerMainBinding.clamdiggerExplanation.text = clam.clam.description
            activity.clamdiggerMainBinding.clamdiggerInstructionsText.text = clam.clam.advice
            activity.clamdiggerMainBinding.clamdiggerOriginalText.text =
                HtmlCompat.fromHtml(clam.pretty, HtmlCompat.FROM_HTML_MODE_LEGACY)
        }




        // Clams list
        fun loadClams(): ArrayList<Clam> {
            // Each call returns new Clam objects whose hitCount starts at 0, in the order in which
            // they are tried on each element; 28 clams are added in all.
            val clams = ArrayList<Clam>()

            // Matching ignores case and needs a space on each side. "[a-z]{3,}" needs three
            // letters before "ing", so " is running " matches but " is doing " does not, which is
            // why "go" is listed on its own for " is going ".
            clams.add(
                Clam(
                    "Passive Voice", "A sentence uses the passive voice when the subject " +
                            "receives the verb's action, such as " +
                            "\"Amy is running\" or \"The money is counted by Bob\". " +
                            "These might be improved as an active " +
                            "\"Amy runs\" or \"Bob counts the money\".  " +
                            "Note this test may generate false positives with certain " +
                            "phrases ending with \"ing\".",
                    "If this applies, see if you can tighten with the active present-tense verb " +
                            "instead of using a gerund \"ing\" version. Examples:  " +
                            "\"seeing Dave\" -> \"sees Dave\" or \"shaking her head\" -> \"shakes head\"",
                    " is (([a-z]{3,})|(go))ing ".toRegex(RegexOption.IGNORE_CASE), listOf(5)
                )
            )

            // "Bob begins to jump" contains " begins to "; the gerund branches need letters
            // followed by "ing", so "Sarah starts crying " matches through "starts [a-zA-Z]+ing".
            // Both the leading and the trailing space are required.
            clams.add(
                Clam(
                    "Starts/Begins _____ing", "There may be unneeded extra words " +
                            "when using these phrases.",
                    "For example, maybe replace \"Bob begins to jump\" " +
                            "with \"Bob jumps\" or \"Sarah starts crying\" with \"Sarah cries.\"",
                    (" ((stops to)|(begins to)|(starts to)|(seems to)|(begins [a-zA-Z]+ing)|" +
                            "(starts [a-zA-Z]+ing)) ").toRegex(RegexOption.IGNORE_CASE), listOf(5)
                )
            )

            // The stems carry the doubled consonant of their gerunds, so " is stopping to ", " is
            // starting to " and " is beginning to " match, in any case.
            clams.add(
                Clam(
                    "Is Starting/Beginning To _____", "The phrases \"is starting to\" " +
                            "or \"is beginning to\" before the main verb" +
                            " may be extraneous.",
                    "Are the extra words adding anything?  " +
                            "For example, instead of \"Sue is starting to jump\", " +
                            "consider \"Sue jumps.\"",
                    " is ((stopp)|(start)|(beginn))ing to ".toRegex(RegexOption.IGNORE_CASE), listOf(5)
                )
            )

            // This pattern has no IGNORE_CASE and no spaces, and applies only to type 2:
            // "(whispering)" matches on "whispering", while "(WHISPERING)" does not, because [a-z]
            // is lowercase only.
            clams.add(
                Clam(
                    "Long Parenthetical", "In a parenthetical, extra verbiage can " +
                            "be cut for readability. Example: \"(whispering)\" or  " +
                            "\"(is whispering)\" might be shortened to  \"(whispers)\"",
                    "If this applies, see if you can tighten this by using the " +
                            "active present-tense verb instead of a gerund " +
                            "version. (\"seeing Dave\") -> (\"sees Dave\") or " +
                            "(\"shaking her head\") to (\"shakes head\")",
                    "(([a-z]{3,})|(go))ing".toRegex(), listOf(2)        // Parenthetical
                )
            )

            // Two or more periods in a row, or the single "…" character, so "Wait.." and "Wait…"
            // match but a lone period does not.
            clams.add(
                Clam(
                    "…Ellipsis…", "An ellipsis can be used effectively, " +
                            "but some scripts may over-rely on the " +
                            "\"…\" to create anticipation and a sense of flow.",
                    "If you're over-using the \"…\", consider a single period or" +
                            " even no period at all. If dialogue is cut off by " +
                            "another character, perhaps a dash might work better.",
                    "([.]{2,})|(…)".toRegex(), listOf(5,4,12)
                )
            )

            // This matches three or more whitespace characters or "&nbsp;" entities, in any mix.
            clams.add(
                Clam(
                    "Extra     Spaces", "Did you mean to space more than twice?",
                    "Look it over and fix if needed.",
                    "(\\s|&nbsp;){3,}".toRegex(), listOf(5,4,12)
                )
            )

            // THIS FOLLOWING LINE CAN PRODUCE FALSE POSITIVES WHEN THERE ARE
            // WORDS THAT DO REPEAT, SUCH AS SING SING, BLAH BLAH BLAH, DUM DUM
            clams.add(
                Clam(
                    "Repeated Words", "It's easy to accidentally repeat repeat a word. " +
                            "This test may have false positives as some words do repeat, " +
                            "such as Sing Sing, blah blah blah, and dum dum.",
                    "If this was an accident, you might want to fix it. " +
                            "Otherwise, ignore.",
                    "\\b([\\w']+)\\b\\s*(?=\\b\\1\\b)".toRegex(RegexOption.IGNORE_CASE), listOf(5,4,12,2)
                )
            )

            // The alternation makes "tracking" match alone, while "shot" is required only after
            // "establishing". Every term must be followed by a space, so "ZOOM IN" matches on
            // "ZOOM " and "CLOSE UP ON the" matches through "close *up o[fn]", which also allows
            // "closeup on".
            clams.add(
                Clam(
                    "Camera Directions", "Unless the writer is also the director, " +
                            "excessive camera directions may be less immersive. " +
                            "Transitions such as CUT TO: and DISSOLVE TO: are " +
                            " common, but explicit shot-by-shot instructions may " +
                            "be interpreted as presumptive.",
                    "Rather than a ZOOM or CLOSE UP in the action, consider directing " +
                            "attention with a character or object's action. So " +
                            "instead of explicitly dictating a CLOSE UP of an ant " +
                            "crawling on a table, maybe describe the ant's behavior " +
                            "in such a way that the reader naturally imagines a " +
                            "tight shot.  Similarly, a DOLLY SHOT along a grocery " +
                            "story aisle might be implied as a strolling character " +
                            "interacts with objects on the shelf.",
                    ("((dolly)|(zoom)|((tracking)|(establishing) shot)|" +
                            "(close *up o[fn])|(rack to)|(((focus)|(angle)|(move)) [oi]n)|" +
                            "(pan to reveal)) ").toRegex(RegexOption.IGNORE_CASE), listOf(5,3)
                )
            )

            // Both verbs need a space on each side, so "Amy smiles at Bob" matches, but a sentence
            // starting with "Smiles at" does not.
            clams.add(
                Clam(
                    "Smiles/Looks at…", "Characters merely smiling or looking at each " +
                            "other can often be made more descriptive and specific.",
                    "Can you think of a better way to say this?  " +
                            "What kind of smile? A devilish smirk? A flirty grin? " +
                            "What kind of look? What is the intent behind it?",
                    " ((smiles)|(looks)) at ".toRegex(RegexOption.IGNORE_CASE), listOf(5)
                )
            )

            // Case-sensitive apart from the first letter of "a": "A beat.", "a beat," and "Beat."
            // match, but "a BEAT." or "beat." do not. A period or comma must follow "beat".
            clams.add(
                Clam(
                    "A Beat", "Characters taking, waiting for, or skipping " +
                            "\"a beat\" can be effective for underlining comedic moments " +
                            "or describing pacing -- but is often over-used.",
                    "Question:  Is there a better description for this moment " +
                            "without relying on \"a beat\"?",
                    "([aA] beat[.,])|(Beat\\.)".toRegex(), listOf(5)
                )
            )

            // Without MULTILINE, ^ anchors to the start of the element's text, and the match is
            // case-sensitive with a trailing space: "And then..." matches, "Andy runs" and "and
            // then" do not.
            clams.add(
                Clam(
                    "And…", "And making a habit of starting every action with \"And…\" " +
                            "may annoy readers. And some writers tend to over-rely on " +
                            "this word to create flow or momentum.  And if done too " +
                            "frequently, it may become annoying.",
                    "And if you're unsure, try losing the \"And\".  And see " +
                            "if the action still works.  Maybe you didn't need it?",
                    "^And ".toRegex(), listOf(5)
                )
            )

            // The "s*" and "(a )*" parts allow "exchange looks", "exchanges a look" and " trade a
            // look"; the trade branch has no "s*" after trade, so "trades looks" does not match.
            clams.add(
                Clam(
                    "Exchanged looks", "A frequently overused screenplay action: " +
                            "characters \"exchange looks\" or \"trade looks\".",
                    "What kind of looks?  Consider a more-specific way to describe this.",
                    "( exchanges* (a )*looks*| trade (a )*looks*)".toRegex(RegexOption.IGNORE_CASE), listOf(5)
                )
            )

            // Case-sensitive and not anchored, so "We " matches anywhere in the text but "we "
            // does not; the last branch has no trailing space.
            clams.add(
                Clam(
                    "We…", "A common but overused stylistic technique is to introduce " +
                            "an action with \"We see this\" or \"We see that\". It may " +
                            "be preferable to get straight to what we see rather than " +
                            "first tell us we see it.",
                    "If you decide this is something you're overdoing, tighten and eliminate. " +
                            "For example, \"We hear giggles\" might be simplified to a terse " +
                            "\"Giggles.\"",
                    "(We |We're |Now we |Now we're)".toRegex(), listOf(5)
                )
            )

            // Needs spaces on both sides and ignores case, so "She thinks about Bob" matches but
            // "thinks about" at the very start of the text does not.
            clams.add(
                Clam(
                    "Thinks About…", "The audience has two senses (visual and auditory) to " +
                            "experience most scripted narratives. Depicting a character " +
                            "who \"thinks about ______\" may ask the audience to be " +
                            "mind-readers. On the other hand, \"thinks about\" may " +
                            "suggest or indicate an actor's performance, so you may " +
                            "not always want to replace it.",
                    "Maybe address what they're thinking in dialog. Or maybe it's fine as-is. Up to you.",
                    " thinks about ".toRegex(RegexOption.IGNORE_CASE), listOf(5)
                )
            )

            // A period must follow the verb directly: "Bob exits." matches, "Bob exits the room."
            // does not.
            clams.add(
                Clam(
                    "Enters & Exits", "Be thoughtful when describing entrances and exits. " +
                            "Instead of theatrical stage directions, can the action add color, " +
                            "attitude, or character?",
                    "Ideas:  \"Bob shuffles in.\", \"Mary storms off in a huff.\", " +
                            "\"Nose held high, the butler is out the door.\", etc.",
                    " (exits|enters)\\.".toRegex(RegexOption.IGNORE_CASE), listOf(5)
                )
            )

            // Case-sensitive, at the start of the text and followed by a space: "She slams the
            // door." and "It falls." match, "Shelby runs" and "she slams" do not. Applies only to
            // type 4.
            clams.add(
                Clam(
                    "Action Block Starting With Pronoun", "A space-saving trick: " +
                            "drop She, He, It, etc. following dialogue or a previous " +
                            "action when the reader can infer who or what " +
                            "did the action.",
                    "Cut the pronoun and see if it still works. " +
                            "For example, if an angry character just " +
                            "screamed \"I hate you!\", " +
                            "the next line of action might say, \"Slams the door.\" " +
                            "(instead of \"She slams the door.\")",
                    "^(([SH]e)|(It)|(They)) ".toRegex(), listOf(4)
                )
            )

            // "." does not match line breaks, so this needs 300 characters on one line of the
            // element's text; type 4 only.
            clams.add(
                Clam(
                    "Wall of Dialogue", "Watch out for huge \"walls of text\". " +
                            "A screenplay is often more readable when a single " +
                            "character doesn't go on and on and on in a giant " +
                            "block of dialogue. Sometimes lengthy monologues " +
                            "are appropriate, but there are tricks to hide the length.",
                    "Consider breaking this up by adding action lines within the text " +
                            "describing aspects of the performance or even reactions to " +
                            "the dialogue from others. Your readers are likely to " +
                            "(subconsciously) appreciate the visual break.  Also cut out " +
                            "and tighten unneeded words.",
                    ".{300,}".toRegex(), listOf(4)
                )
            )
            // Same rule as the check above, with 400 characters on one line, for type 5.
            clams.add(
                Clam(
                    "Wall of Action", "A massive action block can be visually " +
                            "intimidating, leading your reader to skim words, " +
                            "possibly missing important information. Tightening " +
                            "and breaking up action lines to multiple paragraphs " +
                            "can help make your script a \"page-turner\".",
                    "A strategy: keep action paragraphs below four horizontal lines! " +
                            "Break them apart. Simplify sentences. Use a thesaurus. " +
                            "Trust your readers' imagination. " +
                            "\"A disgusting kitchen.\" may be enough description " +
                            "without a laundry list of everything in the kitchen, " +
                            "which might be revealed as characters interact with " +
                            "the environment. So if the nasty sink is important, " +
                            "have a character recoil from it in disgust.",
                    ".{400,}".toRegex(), listOf(5)
                )
            )

            // Either phrase anywhere in the text, in any case.
            clams.add(
                Clam(
                    "Suddenly…", "There's nothing inherently wrong with " +
                            "the word \"suddenly\" in your script. But its " +
                            "appeal is seductive, and suddenly you may be " +
                            "abusing it to the point where everything is " +
                            "suddenly happening.",
                    "If eliminating the word entirely doesn't work, " +
                            "maybe consider other phrases that captures the " +
                            "gist-- \"unexpectedly…\",  \"without warning…\", " +
                            " \"Everyone jumps as…\", etc.",
                    "(suddenly)|(all of a sudden)".toRegex(RegexOption.IGNORE_CASE), listOf(5)
                )
            )

            // Three or more of "!" and "?" in a row, in any mix: "?!!" matches, "!?" does not.
            clams.add(
                Clam(
                    "Repeated Punctuation???!!!!?!", "It's easy to get overly" +
                            " excited with !!!!!! and ???!!! to juice up" +
                            " the action or dialogue.  This tests for three " +
                            "or more used together.",
                    "If you find you're overdoing this, try toning it down a bit.",
                    "([!?]{3,})".toRegex(), listOf(5,4)
                )
            )

            // "$" is the end of the text, so "DOORMAN #2" matches while "DOORMAN #2 (V.O.)" does
            // not; type 1 only.
            clams.add(
                Clam(
                    "Numbered Character", "It can get confusing if many characters appear " +
                            "with names such as DOORMAN #1, DOORMAN #2, and DOORMAN #3.",
                    "To eliminate the chance of mixing them up, or to give " +
                            "the script more color, consider more memorable-descriptions " +
                            "such as HEAVYSET DOORMAN, MUSTACHED DOORMAN, NERDY DOORMAN, " +
                            "EXHAUSTED DOORMAN, FRIENDLY DOORMAN, etc.",
                    "( #\\d+$)".toRegex(), listOf(1)
                )
            )

            // The regex only needs one marker present; the override below adds the odd-count rule,
            // so an odd count of either marker is enough to give a hit.
            val newClam = object : Clam(
                "Mismatched \"*\",  \"**\", or \"_\"", "The \"*\", \"**\", and " +
                        "\"_\" are used in Fountain to bold, underline, or italicize. " +
                        "When used for this purpose, they should appear in pairs " +
                        "surrounding the affected text.  So an odd or unmatched count " +
                        "triggers this test. ",
                "If you forgot to match these characters, correct it.  Otherwise, " +
                        "carry on!",
                "[*_]".toRegex(RegexOption.IGNORE_CASE), listOf(5,4,12,9)
            ) {
                // only applies when a marker appears an odd number of times
                override fun appliesTo(element: FNElement): Boolean {
                    // Stars and underscores are counted separately: "**bold*" has three stars,
                    // which is odd, so the check applies; "*a* _b_" has two of each and "**bold**"
                    // has four stars, so it does not.
                    return super.appliesTo(element) &&
                            (element.text.count { it == '*' } % 2 == 1 ||
                                    element.text.count { it == '_' } % 2 == 1)
                }
            }
            clams.add(newClam)

            // After "So" must come a comma, space or period, in any case: "So, " and "SO." match,
            // "Sorry" does not.
            clams.add(
                Clam(
                    "So…", "So there is nothing wrong with starting an action block with " +
                            "\"So…\", but some writers rely on this too much.",
                    "Check the number of times this issue has been flagged in your script. " +
                            " If it seems excessive, maybe tone it down a bit?",
                    "^So[, .]+".toRegex(RegexOption.IGNORE_CASE), listOf(5)
                )
            )

            // A comma or hyphen must follow the word at the start of the text: "Look, I..." and
            // "Hey-" match, "Look at this" does not.
            clams.add(
                Clam(
                    "Interjection", "'Listen', 'Look', 'Hey', etc. at the start of dialogue " +
                            "may not always be needed.",
                    "This potential issue was flagged to draw your attention so you may " +
                            "consider if you're using unneeded introductory phrases. " +
                            "Ask yourself-- would you really lose anything if you cut it?",
                    "^(now[,-]|now look[,-]|look[,-]|hey[,-]|listen[,-])".toRegex(RegexOption.IGNORE_CASE), listOf(4)
                )
            )

            // The inner alternation is "from hell" or "on acid", each preceded by a space and
            // followed by "!", ".", "," or a space, so "a date from hell!" matches.
            clams.add(
                Clam(
                    "From Hell/On Acid", "Saying anything is \"from hell!\" " +
                            "(or \"on acid!\") may make your reader cringe -- " +
                            "unless what you're talking about is literally " +
                            "something from Hell, like a demon.",
                    "If you used this clam, fix it!",
                    "( (from ([Hh]ell)|(on acid))[!., ])".toRegex(RegexOption.IGNORE_CASE), listOf(4, 5)
                )
            )




            // clams dug by findSimilarNames and findRepeatedElements
            clams.add(
                Clam(
                    "Similar character names", "Character names " +
                        "should be distinct and memorable. This test looks " +
                        "for similar names that might be confused " +
                        "(or may be misspelled).",
                    "",
                    ".^".toRegex(), listOf(1)
                )
            )

            // ".^" cannot match: without MULTILINE, ^ matches only at the start of the text, and
            // "." must consume a character first. This and the two clams next to it therefore
            // never hit in the per-element scan.
            clams.add(
                Clam(
                    "Repeated scene heading", "Warns you if a scene heading " +
                            "(also known as a \"slugline\") appears twice sequentially. " +
                            "This sometimes happens when you forget to change DAY to NIGHT " +
                            "or INT. to EXT.",
                    "",
                    ".^".toRegex(), listOf(12)
                )
            )

            // The hits shown for repeated characters carry a separate Clam built in
            // findRepeatedElements, which has advice text; this entry's advice is empty.
            clams.add(
                Clam(
                    "Repeated character", "Warns you if a single character " +
                            "speaks twice uninterrupted by action, scene headers, another " +
                            "character, etc.",
                    "",
                    ".^".toRegex(), listOf(12)
                )
            )

            return clams
        }
    }

    // searches for Repeated scene heading, Repeated character,
    private fun findRepeatedElements(): ArrayList<DugClam> {
        // Gathers both kinds of hit in script order and returns them to digForClams, which appends
        // them after the per-element hits.
        val localDugClams: ArrayList<DugClam> = ArrayList()

        val scr = (applicationContext as DaldaLixApplication).currentScript
        var elementCount = 0

        // Uppercased text of the last type 12 element seen; it changes only on type 12, so other
        // elements between two headings do not separate them.
        var previousElement = ""
        var previousNameElement = ""
        // set once something other than a character, dialogue or parenthetical follows the last character
        var interrupted = false

        for (element in scr.elements) {
            // After this increment, elementCount is one past the current index, so
            // scr.elements[elementCount] further down is the element right after this one.
            elementCount++

            // script-wide clams

            // Scene Heading
            if (prefs.getBoolean("Repeated scene heading-enabled", true)) {
                if (element.type == 12) {
                    // The comparison is on uppercased text, so "INT. KITCHEN - DAY", then an
                    // action, then "int. kitchen - day" gives a hit.
                    if (element.text.uppercase(Locale.getDefault()) == previousElement) {
                        // A fresh Clam per hit lets hitCount be set per kind at the end without
                        // touching the entries in clams; its empty regex is never used here.
                        val tempClam = Clam(
                            "Repeated scene heading",
                            "Warns you if a scene heading " +
                                    "(also known as a \"slugline\") appears twice sequentially. " +
                                    "This sometimes happens when you forget to change DAY to NIGHT " +
                                    "or INT. to EXT.",
                            "Look for \"INT.\" that should be \"EXT.\" or \"DAY\" " +
                                    "that should be \"NIGHT.\"  Or maybe eliminate " +
                                    "one if this is the same scene?",
                            "".toRegex(), listOf(12)
                        )
                        // elementNumber is the type, 12, not an index; pretty shows the uppercased
                        // heading in white bold on a green background.
                        localDugClams.add(
                            DugClam(
                                tempClam, 12,
                                "<span style=\"color:#FFFFFF;\"><span " +
                                        "style=\"background-color:#1B5E20;\"><b>" +
                                        element.text.uppercase(Locale.getDefault()) +
                                        "</b></span></span> was found in the script twice in a row.",
                                element
                            )
                        )
                    }
                    // Updated after the comparison, so each heading is checked against the one
                    // before it.
                    previousElement = element.text.uppercase(Locale.getDefault())
                }
            }

            // Repeated character
            if (prefs.getBoolean("Repeated character-enabled", true)) {
                // Any type other than 1, 4 or 2 breaks a run. For example, types 1 "BOB", 4, 2, 4,
                // 1 "BOB" give a hit, but 1 "BOB", 4, 5, 1 "BOB" do not, because the 5 sets
                // interrupted.
                if ((element.type != 1) &&
                    (element.type != 4) &&
                    (element.type != 2)
                ) {
                    interrupted = true
                }
                if (element.type == 1) {
                    // The name is compared exactly, case included, after characterName has removed
                    // the parts it strips; the element's own text stays as it is.
                    val name = characterName(element)

                    if ((name == previousNameElement) && (!interrupted)) {

                        val tempClam = Clam(
                            "Repeated character",
                            "Warns you if a single character speaks twice" +
                                    " uninterrupted by action, scene headers, another " +
                                    "character, etc.",
                            "Check if perhaps you have the wrong " +
                                    "person speaking or you should combine these two lines",
                            "".toRegex(), listOf(1)
                        )

                        // When a next element exists and has text, it is quoted in the message to
                        // help find the spot; for the last element, or an empty next one, the hint
                        // is left out.
                        localDugClams.add(
                            DugClam(
                                tempClam, 1,
                                "<span style=\"color:#FFFFFF;\"><span " +
                                        "style=\"background-color:#1B5E20;\"><b>" +
                                        name +
                                        "</b></span></span> was found" +
                                        " speaking uninterrupted twice in a row." +
                                        (if (elementCount < scr.elements.size
                                            && scr.elements[elementCount].text.isNotEmpty()
                                        )
                                            " (Look for \"" +
                                                    scr.elements[elementCount].text + "\")"
                                        else ""
                                                ),
                                element
                            )
                        )
                    }
                    // Every character element starts a new run: its name becomes the one to
                    // compare against, and interrupted clears so that only later elements can
                    // break the run.
                    previousNameElement = name
                    interrupted = false
                }
            }
        } // end of element loop

        // Each hit holds its own clam, so each gets the number of hits of its kind as its count
        localDugClams.forEach { dug -> dug.clam.hitCount = localDugClams.count { it.clam.name == dug.clam.name } }
        return localDugClams
    }


    // An extremely poor man's spellcheck that looks for similar names
    // that can be easily confused
    private fun findSimilarNames(): ArrayList<DugClam> {
        val localDugClams: ArrayList<DugClam> = ArrayList()

        // Read again here, so the diff timeout preference applies from the next dig.
        prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val diffTimeOut = prefs.getFloat("diff_timeout", 60f)
        val diffEditCost = prefs.getInt("diff_editcost", 6)
        val matchThreshold = prefs.getFloat("match_threshold", 0.5f)
        val matchDistance = prefs.getInt("match_distance", 1000)
        val dmp = DiffMatchPatch()
        // The timeout for each name comparison comes from the "diff_timeout" preference, default
        // 60.
        dmp.timeout = diffTimeOut
        val scr = (applicationContext as DaldaLixApplication).currentScript

        // make list of unique character names
        val characters: MutableList<String> = mutableListOf()
        // Unique names in order of first appearance; the contains check means a name that appears
        // on many type 1 elements is compared only once.
        for (element in scr.elements) {
            if (element.type == 1 && !characters.contains(characterName(element))) {
                characters.add(characterName(element))
            }
        }

        // create element to hold clam use
        var clamElement = FNElement()
        // A single shared element of type 1 serves as the element of every hit here, since a pair
        // of names has no single element of its own.
        clamElement.type = 1

        var cline1: String
        var cline2: String

        // countDown and countUp hold the deleted and inserted characters since the last equal run;
        // distance adds up the edit runs already closed.
        var countDown = 0
        var countUp = 0
        var distance: Int

        cline1 = ""
        cline2 = ""
        for (j1 in characters.indices) {

            // Starting at j1 + 1 compares each unordered pair once, so four names give six diffs.
            for (j2 in (j1 + 1) until characters.size) {
                // countDown and distance reset at the start of each pair and countUp after the
                // check, so every pair starts from zero.
                countDown = 0
                distance = 0
                cline1 = characters[j1]
                cline2 = characters[j2]

                val diff = dmp.diffMain(cline1, cline2)

                // Levenshtein distance from the diff
                for (aDiff in diff) {
                    // In each run of edits the larger of the deleted and inserted lengths is
                    // counted, so swapping one letter costs 1, not 2; an EQUAL closes the run and
                    // adds it to distance.
                    when (aDiff.op) {
                        Diff.Operation.INSERT -> countUp += aDiff.text.length

                        Diff.Operation.DELETE -> countDown += aDiff.text.length

                        Diff.Operation.EQUAL -> {
                            distance += max(countUp, countDown)
                            countUp = 0
                            countDown = 0
                        }
                    }
                }

                // The last run is not closed by an EQUAL, so it is added here. If the diff of
                // RANDY and RANDI is equal "RAND", delete "Y", insert "I", the total is 0 + max(1,
                // 1) = 1, which is below 3 and gives a hit.
                if ((max(countUp, countDown) + distance < 3)
                    && (cline1 != cline2)
                ) {

                    // add clam to duglist
                    val tempClam = Clam(
                        "Similar character names",
                        "Character names " +
                                "should be distinct and memorable. This test looks " +
                                "for similar names that might be confused " +
                                "(or may be misspelled).",
                        "Are these easily confused? It may be "
                                + "easier for a casual reader to process "
                                + "character names if you vary the lengths "
                                + "or even start them with different letters, say, "
                                + "to avoid mixing up Randy, Rhonda, Reggie, and Robin. " +
                                "If both names appear identical, double-check for " +
                                "consistent spelling, spacing, and punctuation, " +
                                "paying special attention to similar-but-different " +
                                "glyphs like ' vs ’, … vs ..., or O vs 0.",
                        "".toRegex(RegexOption.IGNORE_CASE), listOf(1)
                    )
                    // elementNumber is type 1, and pretty holds both names in bold monospace on
                    // green, separated by a paragraph break.
                    localDugClams.add(
                        DugClam(
                            tempClam,
                            1,
                            "<span style=\"color:#FFFFFF;\"><span " +
                                    "style=\"background-color:#1B5E20;\"><b><tt>" +
                                    characters[j1] +
                                    "</tt></b></span></span> and<p/><span style=\"color:#FFFFFF;\"><span " +
                                    "style=\"background-color:#1B5E20;\"><b><tt>" +
                                    characters[j2] +
                                    "</tt></b></span></span> may be too similar.",
                            clamElement
                        )
                    )
                } // end of diff check and clam add
                countUp = 0

            } // end of j2 inner loop

        }

        // Every hit here gets the total number of similar pairs, so three pairs give hitCount 3 on
        // each.
        localDugClams.forEach { it.clam.hitCount = localDugClams.size }
        return localDugClams
    }


    // A character name without "(CONT'D)" and without the parenthesis of a Fountain extension;
    // the element itself stays as the script has it
    private fun characterName(element: FNElement): String {
        // remove HTML
        val text = element.text.replace(htmlStripRegex, "").trim()
        // strip parenthesis from Fountain extension
        return text.replaceFirst(fountainStripRegex, "").trim()
    }

    // The inline version of characterName, which strips the element's own text; kept, no longer called.
    private fun stripCharacterNameInline(element: FNElement) {
        // remove HTML
        element.text = element.text.replace(htmlStripRegex, "").trim()

        // strip parenthesis from Fountain extension
        element.text = element.text.replaceFirst(fountainStripRegex, "").trim()
    }

    /**
     * Lets code that holds the activity start a dig without going through the companion.
     */
    fun digForClams() = digForClams(this)

    fun digAgain() {
        // The reset and the dig run on the main dispatcher; the handler re-enables Dig again.
        CoroutineScope(Dispatchers.Main).launch {
            // If a dig is running, nothing is reset or dug, but the completion handler still runs,
            // since it is attached to the job and not to the reset.
            if (!digging) DigAgainResetJob(this@ClamDiggerActivity).resetAndDig()
        }.invokeOnCompletion(DigAgainCompletionHandler(this))
    }

    fun showAbout() = showAbout(this)

    /**
     * Runs ShowClamJob on the calling thread; the companion showClam queues this same call on the
     * main dispatcher.
     */
    fun showClam(dug: DugClam, index: Int, count: Int, found: Int) =
        ShowClamJob(this, index, count, dug, found).run()

    fun showNothingFound() = ShowNothingFoundJob(this).run()

    // The inline versions of jobs that LoadClamsJob, LoadClamsCompletionHandler, ClamMenuProvider and
    // ClickActionListener do in full; kept, no longer called.
    private fun loadClamsAndDigInline() {
        // Clams are built off the UI thread. Digging starts from the completion handler, so
        // clams is assigned first. The handler also runs if the job fails or is cancelled, and
        // in that case the dig uses the empty initial list.
        val jobGo = CoroutineScope(Dispatchers.Default).launch {
            clams = loadClams()
        }

        jobGo.invokeOnCompletion {
            runOnUiThread { digForClams(this) }
        }
    }

    private fun addMenuProviderInline() {
        addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.clam_menu, menu)
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                if (menuItem.itemId == android.R.id.home) {
                    finish()
                    return true
                }
                return false
            }
        })
    }

    private fun setDigAgainListenerInline() {
        clamdiggerMainBinding.clamDiggerDigAgainButton.setOnClickListener {
            if (!digging) {
                dugClams.clear()
                digForClams(this)
            }
        }
    }

    @UiThread
    fun updateAd() {
        val viewLayout = clamdiggerMainBinding.adViewClamDigLayout
        val adUnitId = getString(R.string.ad_unit_clamdig_native)

        // True only when the "isSubscribedToNoAds" extra is exactly the string "true"; a missing
        // extra or any other value leaves it false, and loadAd receives the result.
        var isSubscribedToNoAds = false
        if (intent.getStringExtra("isSubscribedToNoAds") != null) {
            isSubscribedToNoAds = ("true" == intent.getStringExtra("isSubscribedToNoAds"))
        }

        // Called from onResume and onConfigurationChanged, so the ad is loaded again each time the
        // activity comes back or its configuration changes.
        adManager.loadAd(this, viewLayout, adUnitId, isSubscribedToNoAds)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.clamDigger)

        clamdiggerMainBinding = ClamdiggerMainBinding.inflate(layoutInflater)
        // The font file is found under the assets "fonts/" folder by the name in the
        // pref_defaultEditFont string resource.
        clamdiggerMainBinding.clamdiggerOriginalText.typeface =
            Typeface.createFromAsset(assets, "fonts/" + getString(R.string.pref_defaultEditFont))
        // LinkMovementMethod makes links in the explanation text clickable, and
        // ScrollingMovementMethod lets a long original text scroll inside its view.
        clamdiggerMainBinding.clamdiggerExplanation.movementMethod = LinkMovementMethod.getInstance()
        clamdiggerMainBinding.clamdiggerOriginalText.movementMethod = ScrollingMovementMethod()
        setContentView(clamdiggerMainBinding.root)

        // The activity is its own listener, so the detector calls the override methods below.
        gestureDetector = GestureDetector(this, this)

        invalidateOptionsMenu()
        // Kept off while clams load and the first dig runs, so a tap cannot start a second dig
        // during that time.
        clamdiggerMainBinding.clamDiggerDigAgainButton.isEnabled = false
        // Clams are built and dug on the main dispatcher, clams first. The completion handler
        // re-enables Dig again and shows About on first use.
        val jobGo = CoroutineScope(Dispatchers.Main).launch {
            LoadClamsJob(this@ClamDiggerActivity).run()
        }

        // invokeOnCompletion also calls the handler if the job has already finished by the time it
        // is attached, and it runs as well when the job fails or is cancelled.
        jobGo.invokeOnCompletion(LoadClamsCompletionHandler(this))

        // Handle menu items
        addMenuProvider(ClamMenuProvider(this))
    }



    @UiThread
    override fun onResume() {
        super.onResume()

        val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)

        // Fullscreen defaults to on except on Chromebooks; the flags hide the status and
        // navigation bars, and sticky immersive mode lets them reappear briefly after a swipe from
        // the edge.
        if(prefs.getBoolean("fullscreenmode", (!DaldaLix.isChromebook()))) {
            this.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
        // In case of returning from settings
        this.prefs = PreferenceManager.getDefaultSharedPreferences(baseContext)

        // Sets up digAgain button
        clamdiggerMainBinding.clamDiggerDigAgainButton.setOnClickListener(ClickActionListener(0, this))

        // Shows an ad in the clams screen
        updateAd()

    }


    @UiThread
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Loads the ad again after the configuration change.
        updateAd()
    }


    @UiThread
    override fun onDestroy() {
        // The native ad is released before super.onDestroy runs the activity's own teardown.
        adManager.destroyNativeAd()
        super.onDestroy()
    }


    override fun onTouchEvent(event: MotionEvent): Boolean {
        gestureDetector.onTouchEvent(event)
        when (event.action) {
            MotionEvent.ACTION_DOWN -> downX = event.x
            MotionEvent.ACTION_UP -> {
                lastX = event.x
                // A release more than 100 px away from the press counts as a swipe. For example, a
                // press at 500 and a release at 350 differ by 150, which is a left swipe; a press
                // at 500 and a release at 560 differ by only 60, so nothing happens.
                if (abs(lastX - downX) > 100) {
                    if (lastX < downX) {
                        swipeLeft.swipe()
                    } else {
                        swipeRight.swipe()
                    }
                }
            }
        }
        // super's result is returned, so this method does not report the touch as handled by the
        // swipe logic.
        return super.onTouchEvent(event)
    }


    /**
     * This and the other listener methods below do nothing or return false; swipes come only from
     * the X positions checked in onTouchEvent.
     */
    override fun onDown(e: MotionEvent): Boolean {
        return false
    }

    override fun onShowPress(e: MotionEvent) {
    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        return false
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent,
                          distanceX: Float, distanceY: Float): Boolean {
        return false
    }

    override fun onLongPress(e: MotionEvent) {
    }

    override fun onFling(e1: MotionEvent?, e2: MotionEvent,
                         velocityX: Float, velocityY: Float): Boolean {
        return false
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // D-pad left and right act like swipes and are reported as handled; other keys go to
        // super.
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                swipeLeft.swipe()
                true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                swipeRight.swipe()
                true
            }
            else -> super.onKeyUp(keyCode, event)
        }
    }

    // Holds data about each clam
    open class Clam(
        val name: String,
        val description: String,
        val advice: String,
        val regex: Regex,
        val affects: List<Int>  // array holds the element types that are affected
    ) {
        /**
         * Starts at 0; for the Clams built in findRepeatedElements and findSimilarNames, it is set
         * to the number of hits of that kind.
         */
        var hitCount = 0
        /**
         * The element's type must be in affects; the mismatched-marker clam overrides this to also
         * need an odd count of markers.
         */
        open fun appliesTo(element: FNElement): Boolean {
            val lookup = element.type
            return affects.contains(lookup)
        }
    }

    class Constants {
        companion object
    }

    open class DoSwipeLeft  {
        /**
         * The base swipe does nothing; the activity calls it on left swipes and D-pad left through
         * swipeLeft.
         */
        open fun swipe() {
        }
    }

    open class DoSwipeRight  {
        /**
         * The base swipe does nothing; the activity calls it on right swipes and D-pad right
         * through swipeRight.
         */
        open fun swipe() {
        }
    }

    /**
     * elementNumber is the element's index for a hit in one element and the element type for the
     * script-wide hits. pretty is HTML for showClam.
     */
    data class DugClam(
        val clam: Clam, val elementNumber:Int, val pretty:String, val element:FNElement
    )

}
