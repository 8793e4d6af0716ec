/*
 * Holds one open document: its source text, detected format, rendered HTML output and state flags,
 * and converts it between formats. updateUri picks the format from the file name or MIME type,
 * loadText and tryReadText read the text through the activity's content resolver, and render then
 * dispatches on type to build output; renderFountain parses, paginates and wraps Fountain text.
 * importFinalDraft rewrites a Final Draft screenplay as Fountain text and re-renders it,
 * documentString builds Final Draft XML from the text, and saveToUri writes text back. The
 * activity must be set through the secondary constructor before any call that reaches resources,
 * preferences or the content resolver.
 */
package com.daldalix.daldalix

import android.database.Cursor
import android.database.sqlite.SQLiteException
import android.net.Uri
import android.os.Parcelable
import android.provider.OpenableColumns
import android.text.TextUtils
import android.text.format.Time
import android.util.Log
import android.util.Xml
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.parcelize.Parcelize
import org.commonmark.ext.autolink.AutolinkExtension
import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension
import org.commonmark.ext.gfm.tables.TablesExtension
import org.commonmark.ext.heading.anchor.HeadingAnchorExtension
import org.commonmark.ext.image.attributes.ImageAttributesExtension
import org.commonmark.ext.ins.InsExtension
import org.commonmark.ext.task.list.items.TaskListItemsExtension
import org.commonmark.node.Node
import org.commonmark.parser.Parser
import org.commonmark.renderer.html.DefaultUrlSanitizer
import org.commonmark.renderer.html.HtmlRenderer
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory
import java.io.BufferedReader
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.StringReader
import java.io.StringWriter
import java.nio.charset.Charset
import java.util.Locale
import javax.xml.transform.Transformer
import javax.xml.transform.TransformerConfigurationException
import javax.xml.transform.TransformerException
import javax.xml.transform.TransformerFactory
import javax.xml.transform.stream.StreamResult
import javax.xml.transform.stream.StreamSource

/**
 * Parcelize writes only the constructor properties to the parcel; text, output, elements, the
 * other body fields and activity are not written. A restored instance therefore starts with empty
 * text and no activity until one is assigned.
 */
@Parcelize
class Script (

    var pageCount : Int = 0,  //required for Fountain Screenplays
    var scrollPosition : Int = 0,
    var type : ScriptTypes? = null,
    var isScreenplay : Boolean = false,
    var isModified : Boolean = false,
    var isLocked : Boolean = false,
    var isSaving : Boolean = false,
    var uri : Uri = Uri.EMPTY

) : Parcelable {

    /**
     * The seven constants are in the same order as formatNames in the companion object, so index i
     * there matches ordinal i here.
     */
    enum class ScriptTypes {
        FOUNTAIN,
        FINAL_DRAFT,
        TRELBY,
        CELTX,
        HTML,
        MARKDOWN,
        UNKNOWN
    }

    /**
     * Source text of the document, read by render, prepare, importFinalDraft and documentString.
     * The Fountain and Markdown renderers replace an empty value with a placeholder string
     * resource, and the placeholder then stays here.
     */
    var text : String = ""
    /**
     * Rendered HTML, or a one-line error or invalid-file message, set by render, renderFountain,
     * updateOutput and setInvalidFileMessage.
     */
    var output : String = ""
    /**
     * prepare swaps in a fresh list before parsing, while updateType and updateUri empty the
     * current list in place whenever the type is not Fountain.
     */
    var elements : ArrayList<FNElement> = ArrayList()  //required for Fountain Screenplays
    var paperSize : Int = 1  //1 Letter, 2 A4
    var isLoaded : Boolean = false  //output shows the current text
    var isCached : Boolean = false
    var isSaved : Boolean = false
    /**
     * Set only by prepare: the lines of the last title-page entry that has a title key, joined
     * with spaces, or empty when there is no such entry.
     */
    var title : String = ""  //from the title page
    /**
     * isScreenplay starts false and every render call clears it. Only the Final Draft branch sets
     * it again, so this stays false until render has checked an FDX document.
     */
    val needsConversion : Boolean  //a Final Draft screenplay, which can be converted to Fountain
        get() = type == ScriptTypes.FINAL_DRAFT && isScreenplay

    /**
     * Must be assigned before render, the readers, getFileName or saving run. Reading it earlier
     * throws UninitializedPropertyAccessException, and an instance built by the primary
     * constructor is in that state.
     */
    lateinit var activity : DaldaLix

    /**
     * Besides setting activity, registers the new instance as the application's current script, so
     * constructing a second Script replaces the first there.
     */
    constructor(activity : DaldaLix) : this() {
        this.activity = activity
        (activity.applicationContext as DaldaLixApplication).currentScript = this
    }

    /**
     * Rebuilds output from text according to type, and a null or UNKNOWN type gets the
     * invalid-file message. Each branch writes output itself, and only the Final Draft branch can
     * set isScreenplay back to true.
     */
    fun render() {
        isScreenplay = false
        when (type) {
            ScriptTypes.FOUNTAIN -> {
                renderFountain()
            }
            ScriptTypes.CELTX, ScriptTypes.HTML -> {
                //Celtx or regular HTML data
                val data = StringBuilder()
                try {
                    // Copies the document line by line so each line can be rewritten. Every line
                    // is followed by a newline, so the result ends with one even when text did
                    // not.
                    val reader = BufferedReader(StringReader(text))
                    var line: String?
                    while (true) {
                        // readLine strips line terminators, so CRLF input comes out with plain
                        // newlines.
                        line = reader.readLine() ?: break
                        //link to css in Celtx and other HTML files to the ones in app's assets
                        line = line.replace("chrome://celtx/content/style/film/USLetter/Normal.css".toRegex(), "file:///android_asset/css/celtx.css")
                        //mark the end of the header so the style can be easily removed
                        line = line.replace("</head>".toRegex(), "</head><!--endofstyle-->")
                        data.append(line)
                        data.appendLine()
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    output = "ERROR:  This is not a valid Celtx .html file."
                } finally {
                    output = data.toString()
                }
            }
            // Turns FDX XML into XHTML with the fdx2xhtml raw-resource stylesheet, then parses the
            // text again to check whether its root declares a script.
            ScriptTypes.FINAL_DRAFT -> {
                //Render from Final Draft's FDX
                val fdxReader = StringReader(text)

                val fdxStringWriter = StringWriter()
                val tempFdxTransformFile: InputStream = activity.resources.openRawResource(R.raw.fdx2xhtml)
                val transformSource = StreamSource(tempFdxTransformFile)
                // If the stylesheet fails to compile, transformer is null. transform is then
                // skipped and output takes the empty writer's content, an empty string.
                val transformer : Transformer? = try {
                    val tfactory = TransformerFactory.newInstance()
                    tfactory.newTransformer(transformSource)
                } catch (e: TransformerConfigurationException) {
                    e.printStackTrace()
                    null
                }
                try {
                    // A malformed FDX throws TransformerException here, and output holds the error
                    // message instead.
                    transformer?.transform(StreamSource(fdxReader), StreamResult(fdxStringWriter))
                    output = fdxStringWriter.toString()
                } catch (e: TransformerException) {
                    e.printStackTrace()
                    output = "Error:  This is not a valid .fdx file."
                }

                //checks whether the FDX document is a screenplay
                val factory: XmlPullParserFactory
                var xmlPullParser: XmlPullParser? = null
                var isFDXScreenplay = false

                // Any exception in this block, for example from non-XML text or from require
                // rejecting the root, lands in the empty catch and leaves isFDXScreenplay false.
                try {
                    factory = XmlPullParserFactory.newInstance()
                    xmlPullParser = factory.newPullParser()
                    xmlPullParser = Xml.newPullParser()
                    xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
                    xmlPullParser.setInput(StringReader(text))
                    //document type check
                    xmlPullParser.nextTag()
                    // nextTag moves to the first start tag, skipping whitespace, and require
                    // throws unless that tag is FinalDraft.
                    xmlPullParser.require(XmlPullParser.START_TAG, null, "FinalDraft")
                    // The check ignores case, so DocumentType="Script" gives true.
                    isFDXScreenplay = xmlPullParser.getAttributeValue(null, "DocumentType").equals("script", ignoreCase = true)
                } catch (e: Exception) {
                }

                // Together with type FINAL_DRAFT, this makes needsConversion true.
                isScreenplay = isFDXScreenplay
            }
            // Builds HTML from the Trelby text format by reading marker characters at the start of
            // each script line. Any exception, including a missing #Start-Script line or a line
            // shorter than two characters, leaves output as the error message.
            ScriptTypes.TRELBY -> {
                // The page opens with the same stylesheet links and endofstyle marker as the
                // Fountain output, and the body starts inside article and section elements that
                // are closed after the last line.
                val trelbyhtml = StringBuilder("<html><head><meta name = \"viewport\" content = \"width=device-width, maximum-scale=4\"/><meta name=\"HandheldFriendly\" content=\"true\" /><link rel=\"alternative stylesheet\" disabled=\"true\" media=\"print\" type=\"text/css\" href=\"file:///android_asset/css/Print.css\" id=\"paper\" title=\"paper\"><link rel=\"stylesheet\" type=\"text/css\" media=\"screen\" href=\"file:///android_asset/css/ScriptCSS.css\" id=\"view\" title=\"view\"></head><!--endofstyle--><body style=\"background-color:white;\tbackground-image: url('file:///android_asset/images/paper.webp');\"><article><section>")
                try {
                    val br = BufferedReader(StringReader(text))
                    var line: String
                    //skip ahead to the start of the script body
                    do {
                        // Lines up to and including the #Start-Script line are discarded. If there
                        // is no such line, readLine returns null and the startsWith call throws.
                        line = br.readLine()
                    } while (!line.startsWith("#Start-Script"))
                    //the first character of each line tells how the previous line ended
                    var lastLineEnd = '.'
                    while (true) {
                        line = br.readLine() ?: break
                        // line[0] picks what follows this line's text: & joins the next line
                        // directly, | adds a pipe, . closes the paragraph and anything else adds a
                        // space. The same character goes into lastLineEnd, and only a '.' there
                        // makes the next line open a new paragraph.
                        val lineEnd = when (line[0]) {
                            '&' -> ""
                            '|' -> "|"
                            '.' -> "</p>"
                            else -> " "
                        }
                        // lastLineEnd starts as '.', so the first line always opens a paragraph.
                        // Example: ".\INT. HOUSE" gives <p class="scene-heading">INT. HOUSE</p>.
                        // Then "x:Hi" opens a dialogue paragraph and appends Hi plus a space, and
                        // because its first character is not '.', the following line continues
                        // that paragraph without a new tag.
                        if (lastLineEnd == '.') {
                            //the second character tells the element type of a new paragraph
                            trelbyhtml.append(
                                when (line[1]) {
                                    '\\' -> "<p class=\"scene-heading\">"
                                    '_' -> "<p class=\"character\">"
                                    ':' -> "<p class=\"dialogue\">"
                                    '(' -> "<p class=\"parenthetical\">"
                                    '/' -> "<p class=\"transition\">"
                                    '=' -> "<p class=\"sceneheading\">"
                                    '%' -> "<p class=\"note\">"
                                    else -> "<p class=\"action\">"
                                }
                            )
                        }
                        // The two marker characters are dropped and the rest of the line is
                        // appended.
                        trelbyhtml.append(line.substring(2))
                        trelbyhtml.append(lineEnd)
                        lastLineEnd = line[0]
                    }
                    br.close()
                    output = trelbyhtml.append("</section></article></body></html>").toString()
                } catch (e: Exception) {
                    e.printStackTrace()
                    output = "ERROR:  This is not a valid (version 3 or up) .trelby file."
                }
            }
            // Renders Markdown with commonmark. An empty document is first replaced in text by the
            // empty_markdown string, so text keeps that placeholder afterwards.
            ScriptTypes.MARKDOWN -> {
                if (text.isEmpty()) text = activity.getString(R.string.empty_markdown)
                val prefs = PreferenceManager.getDefaultSharedPreferences(activity.baseContext)
                // The parser and the renderer get the same extension list, so the nodes the
                // extensions add while parsing are also rendered.
                val extensions = arrayListOf(TablesExtension.create(), AutolinkExtension.create(), StrikethroughExtension.create(), HeadingAnchorExtension.create(), InsExtension.create(), ImageAttributesExtension.create(), TaskListItemsExtension.create())
                val parser: Parser = Parser.Builder().extensions(extensions).build()

                // The MDEscapeHtml preference defaults to false, which turns escapeHtml on.
                // Switching the preference on lets raw HTML in the Markdown through unescaped.
                val renderer: HtmlRenderer = HtmlRenderer.Builder()
                    .extensions(extensions)
                    .escapeHtml(!prefs.getBoolean("MDEscapeHtml", false))
                    .sanitizeUrls(true)
                    .urlSanitizer(DefaultUrlSanitizer(listOf("https", "mailto")))
                    .build()

                val document: Node = parser.parse(text)
                // readAsset returns an empty string on any failure, so a missing stylesheet gives
                // an unstyled page rather than an error.
                val cssString = readAsset("css/md.css")
                val html = renderer.render(document)

                val start = "<html><head><style>$cssString</style><body><article><section class=\"markdown-body\"style=\"box-sizing: border-box; min-width: 200px; max-width: 980px; margin: 0 auto; padding: 45px;\">"
                val finish = "</section></article></body></html>"
                output = "$start$html$finish"
            }

            else -> setInvalidFileMessage()
        }
    }

    /**
     * Swaps in a new list instead of clearing, so anything still holding the old list keeps its
     * contents. updateType, by contrast, empties the current list in place.
     */
    fun resetElements() {
        elements = ArrayList()
    }
    /**
     * Parses text into elements and sets title from the title page, without rendering HTML.
     */
    fun prepare() : ArrayList<Map<String, List<String>>> {
        // Each call hands the parser a new, empty elements list and then takes titlePage from it:
        // a list of maps from title-page key to lines.
        resetElements()
        val titlePage = FastFountainParser(text, elements, ArrayList()).titlePage
        // With an entry {title: ["A", "Story"]} followed by {title: ["Other"]}, title becomes
        // "Other": the last entry with the key wins, and its lines are joined with single spaces.
        title = titlePage.lastOrNull { it.containsKey("title") }?.get("title")?.joinToString(" ") ?: ""
        return titlePage
    }
    /**
     * Parses text and marks repeated character cues. Unless FNHTMLScript already holds html, it
     * then builds the title page and the page HTML, and it wraps the result in the full screenplay
     * page stored in output.
     */
    fun renderFountain() {
        // As with Markdown, an empty document is replaced by a placeholder string, which stays in
        // text.
        if (text.isEmpty()) text = activity.getString(R.string.empty_screenplay)
        val titlePage = prepare()

        val baseContext = activity.baseContext
        val fnscript = FNHTMLScript(titlePage, baseContext, this, null)

        //add CONT'D to repeated character cues
        val prefs = PreferenceManager.getDefaultSharedPreferences(fnscript.myContext!!)
        val elementCount = fnscript.theScript.elements.size
        var addContds = true
        // A NullPointerException while reading the preference keeps the default, so CONT'D is
        // still added.
        try {
            addContds = prefs.getBoolean("addContds", true)
        } catch (e: NullPointerException) {
        }
        // Walks the elements in order and compares each type 1 element's name, after removing
        // continuedMatcher's matches and trimming, with the previous one; a type 12 element clears
        // the remembered name. Example: JOHN, an element of another type, then JOHN gives the
        // second one "JOHN (CONT'D)", but with a type 12 element between them it stays JOHN.
        // Because the stripped name is remembered, a third JOHN also gets the suffix.
        if (addContds && elementCount > 0) {
            var lastCharacter = ""
            for (index in 0 until elementCount) {
                val element = fnscript.theScript.elements[index]
                if (element.type == 12) lastCharacter = ""
                if (element.type == 1) {
                    FNHTMLScript.continuedMatcher.reset(element.text)
                    // The trim predicate removes spaces and every control character at both ends.
                    val character = FNHTMLScript.continuedMatcher.replaceAll("").trim { it <= ' ' }
                    if (character == lastCharacter) element.updateText("$character (CONT'D)")
                    lastCharacter = character
                }
            }
        }

        // The title and page HTML are built only when FNHTMLScript has none yet.
        if (fnscript.html == null) {
            val script = fnscript.theScript
            val body = StringBuilder()

            //title page
            val titleData = FNHTMLScript.lineCache
            // lineCache is a map shared through FNHTMLScript's companion object, emptied and
            // refilled here. When two title-page entries share a key, the later one overwrites the
            // earlier.
            titleData.clear()
            for (dict in fnscript.titlePageDictList) {
                titleData.putAll(dict)
            }
            // The title block is written only when at least one key exists. Each paragraph in it
            // appears only when its own key does, except that authors follows credit whenever
            // either credit or authors is present.
            if (titleData.isNotEmpty()) {
                body.append("<div id='script-title'>")
                if (titleData.containsKey("title")) {
                    body.append(FNHTMLScript.buildParagraph("title", "title", "", "Untitled"))
                }
                if (titleData.containsKey("credit") || titleData.containsKey("authors")) {
                    body.append(FNHTMLScript.buildParagraph("credit", "credit", "", "written by"))
                    body.append(FNHTMLScript.buildParagraph("authors", "authors", "", "Anonymous"))
                }
                if (titleData.containsKey("copyright")) {
                    body.append(FNHTMLScript.buildParagraph("copyright", "copyright", "&#169; ", ""))
                }
                if (titleData.containsKey("source")) {
                    body.append(FNHTMLScript.buildParagraph("source", "source", "", ""))
                }
                if (titleData.containsKey("image")) {
                    var image = ""
                    // The image lines are joined with no separator after encoding and markup
                    // formatting, then split on spaces. The first word is the path, and a fourth
                    // word of c, in any case, centres the image; for example "poster.png 300 200
                    // c" gives four parts and the center class.
                    for (value in titleData["image"]!!) {
                        image += FNHTMLScript.formatMarkup(TextUtils.htmlEncode(value))
                    }
                    val parts = image.split(" ").toTypedArray()
                    // The first two entries of the parsed size become the width and height
                    // attributes.
                    val size = FNHTMLScript.parseImageSize(image)
                    val isCenteredImage = parts.size > 3 && parts[3].lowercase(Locale.getDefault()) == "c"
                    if (parts.isNotEmpty()) {
                        body.append("<p class='image")
                        body.append(if (isCenteredImage) " center" else "")
                        body.append("'><img src=\"")
                        body.append(FNHTMLScript.imagePath(parts[0]))
                        body.append("\" width=\"")
                        body.append(size[0])
                        body.append("\" height=\"")
                        body.append(size[1])
                        body.append("\" style = \" z-index: -1;\"/>")
                    }
                }
                if (titleData.containsKey("draft date")) {
                    body.append(FNHTMLScript.buildParagraph("draft date", "draft-date", "", ""))
                }
                if (titleData.containsKey("import from")) {
                    body.append(FNHTMLScript.buildParagraph("import from", "import-from", "Imported from: ", ""))
                }
                if (titleData.containsKey("import by")) {
                    body.append(FNHTMLScript.buildParagraph("import by", "import-by", "Imported by: ", ""))
                }
                if (titleData.containsKey("import date")) {
                    body.append(FNHTMLScript.buildParagraph("import date", "import-date", "Imported on: ", ""))
                }
                if (titleData.containsKey("contact")) {
                    body.append(FNHTMLScript.buildParagraph("contact", "contact", "", ""))
                }
                body.append("</div>")
            }

            //pages
            val paginator = FNPaginator(script, ArrayList())
            // Pagination runs only when the paginator starts without pages, and runBlocking holds
            // this thread until paginateForSize finishes.
            if (paginator.pages.size == 0) {
                runBlocking { FNPaginator.paginateForSize(paginator) }
            }
            val pageCount = paginator.pages.size
            // The count is stored in script's pageCount and sizes pages, with one slot per page.
            script.pageCount = pageCount
            val pages = arrayOfNulls<String>(pageCount)
            try {
                // complete() on this parent Job lets it finish only after every child attached to
                // it has finished, and join waits for that. pages is therefore read below only
                // after all page jobs launched with job as parent are done.
                val job = Job()
                runBlocking {
                    bodyForScript(pageCount, job, pages, paginator)
                    job.complete()
                    job.join()
                }
            } catch (e: InterruptedException) {
                Log.e("DaldaLix", "Threadpool timed out after 30 seconds..." + e.message)
            }

            var bodyHtml: String? = null
            // Pages are appended in order, and each slot is cleared after use to release its
            // string. A null slot is logged and skipped, so that page is absent from the output.
            for (pageIndex in 0 until pageCount) {
                if (pages[pageIndex] != null) {
                    try {
                        body.append(pages[pageIndex])
                        pages[pageIndex] = null
                    } catch (e: OutOfMemoryError) {
                        // If memory runs out, the collected HTML is discarded, bodyHtml's apology
                        // replaces the whole body, and the loop stops at this page.
                        body.setLength(0)
                        System.gc()
                        pages[pageIndex] = null
                        Log.e("DaldaLix", "Out of memory!", e)
                        bodyHtml = "Sorry, your device ran out of memory!"
                        break
                    }
                } else {
                    Log.e("DaldaLix", "Error generating page # " + String.format(Locale.getDefault(), "%d", pageIndex))
                }
            }
            fnscript.html = bodyHtml ?: body.toString()
        }

        // trimIndent drops the blank first and last lines but removes no indentation, because
        // <html> and the lines after it start at column zero. The DOCTYPE line therefore keeps its
        // leading spaces.
        val finalHtml =
            """
               <!DOCTYPE html>
<html>
<head>
<meta name = "viewport" content = "width=device-width, maximum-scale=4"/><meta name="HandheldFriendly" content="true" /><meta http-equiv="Content-Type" content="text/html; charset=UTF-8" /><link rel="alternative stylesheet" disabled="true" media="print" type="text/css" href="file:///android_asset/css/Print.css" id="paper" title="paper"/><link rel="stylesheet" type="text/css" media="screen" href="file:///android_asset/css/ScriptCSS.css" id="view" title="view"/></head><!--endofstyle-->
<body><div id = "wmcontainer"><div class="watermark" id="wm"></div></div><article>
<section>
${fnscript.html}</section></article></body>
               </html>
               """.trimIndent()

        output = finalHtml
    }
    /**
     * Returns the size in bytes, or -1 when the path is null, checkUriAccess does not return 1,
     * the size column is null, or anything throws. Without the content resolver it returns
     * File.length on the raw path. With it, the size comes back as a string from the first row and
     * is parsed, and an empty cursor leaves the initial "0".
     */
    fun getFileSize(uri: Uri) : Long {
        var fileSize = "0"
        try {
            if (uri.path == null || checkUriAccess(uri) != 1) return -1
            if (!(activity.application as DaldaLixApplication).usesContentResolver()) return File(uri.path!!).length()
            val cursor = activity.contentResolver.query(uri, null, null, null, null)
            // use closes the cursor on every exit, also when it is null or something throws
            // inside.
            cursor.use {
                if (cursor != null && cursor.moveToFirst()) {
                    val columnIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    fileSize = if (!cursor.isNull(columnIndex)) {
                        cursor.getString(columnIndex)
                    } else {
                        "-1"
                    }
                }
            }
            return fileSize.toLong()
        } catch (e: Exception) {
            Log.e("DaldaLix", e.toString())
            return -1
        }
    }
    /**
     * Sets uri and derives type from the file name, ignoring one trailing copy suffix; for example
     * "draft.fdx (2)" becomes "draft.fdx" and gives FINAL_DRAFT.
     */
    fun updateUri(uri : Uri) {
        // FOUNTAIN is set before detection, so when no branch matches, the early return below
        // still leaves FOUNTAIN in place and elements untouched.
        type = ScriptTypes.FOUNTAIN
        this.uri = uri

        val fileName = getFileName(uri)

        val fileNameReplaced = fileName.replace("(.*) \\(\\d\\)$".toRegex(), "$1")

        type =
            if (fileNameReplaced.endsWith(".fdx")) {
            ScriptTypes.FINAL_DRAFT
        } else if (fileNameReplaced.endsWith(".html")) {
             ScriptTypes.HTML
        } else if (fileNameReplaced.endsWith(".trelby")) {
            ScriptTypes.TRELBY
        } else if (fileNameReplaced.matches(".*\\.md( \\([0-9]+\\))*$".toRegex())) {
            // The Markdown test accepts any number of " (n)" suffixes, so "notes.md (3) (10)" also
            // counts as Markdown.
            ScriptTypes.MARKDOWN
        } else if (fileNameReplaced.endsWith(".txt") || fileNameReplaced.endsWith(".fountain") || fileNameReplaced.endsWith(".spmd") || (activity.contentResolver.getType(uri) ?: "text/unknown").lowercase(Locale.ROOT).startsWith("text")) {
             ScriptTypes.FOUNTAIN
        } else
            return


        // Only Fountain documents use elements, so any other detected type empties them.
        if (type != ScriptTypes.FOUNTAIN) elements.clear()
    }
    /**
     * Converts a Final Draft screenplay in text into Fountain: a title-page header, then one
     * Fountain block per Paragraph, with styles turned into emphasis markers. When the root is not
     * a script, nothing changes and true is still returned. Parser errors before that point, such
     * as a root other than FinalDraft, reach the caller.
     */
    fun importFinalDraft() : Boolean {
        val data = StringBuilder()
        var line: String?
        var isCentered = false //paragraph is centered
        var dualDialogueState = 0 //counts character cues inside a dual dialogue block
        var isSceneHeading = false //next text may need a forced scene heading marker
        var isUpcaseParagraph = false //scene headings and transitions are upper case
        var isCharacterFound = false //for style to indicate characters

        //for text element related styles
        var isUnderlineStart = false
        var isBoldStart = false
        var isItalicStart = false
        var isAllcapsStart = false
        //style of the previous text element
        var oldTextStyleCache = ""
        //indent inside script notes
        var noteIndent = ""

        // Defaults to true, which upper-cases character names. When it is false, mixed-case names
        // keep their case and get an @ prefix instead.
        val isUpcasePref = PreferenceManager.getDefaultSharedPreferences(activity.baseContext).getBoolean("fdxUpcaseCharsPref", true)

        var sceneNum = ""
        val parser = Xml.newPullParser()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(StringReader(text))
        parser.nextTag()
        parser.require(XmlPullParser.START_TAG, null, "FinalDraft")
        if (parser.getAttributeValue(null, "DocumentType").equals("script", ignoreCase = true)) {
            //skip ahead to the Content element
            while (parser.next() != XmlPullParser.END_DOCUMENT && (parser.name == null || parser.depth != 2 || parser.name != "Content")) {
            }
            // The parser now sits on the depth-2 Content tag, or at the end of the document if
            // there is none. The header uses the title-page keys import from, import by and import
            // date, which renderFountain turns into its import paragraphs.
            data.append("Import from:\n    ")
            data.append(getFileName(uri))
            data.append("\n")
            data.append("Import by: DaldaLix\n")
            val time = Time()
            time.setToNow()
            data.append(time.format("Import date: %c\n"))
            data.append(String.format("%s\n%s", activity.getString(R.string.importNote), activity.getString(R.string.importPreCategories)))
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.START_TAG) {
                    if (parser.name.equals("paragraph", ignoreCase = true)) {
                        // Styles join only within one paragraph.
                        oldTextStyleCache = ""
                        // A Paragraph without a Type gets no prefix and no centring, but the loop
                        // still converts its Text children when it reaches them.
                        if (parser.getAttributeValue(null, "Type") == null) {
                            continue
                        }
                        // A page break takes precedence over the paragraph type: a paragraph with
                        // StartsNewPage="yes" gets only the === break and none of the
                        // type-specific prefixes below.
                        if (parser.getAttributeValue(null, "StartsNewPage") != null && parser.getAttributeValue(null, "StartsNewPage").equals("yes", ignoreCase = true)) {
                            data.append("\n\n===\n")
                            isUpcaseParagraph = false
                        } else if (parser.getAttributeValue(null, "Type").equals("character", ignoreCase = true)) {
                            // Example: in a DualDialogue block the first cue finds state 1, gets
                            // no blank line and moves the state to 2. The second cue gets its
                            // blank line and moves the state to 3, and the next end tag appends "
                            // ^", so "BOB" becomes "BOB ^".
                            if (dualDialogueState != 1) {
                                data.append("\n")
                                // Inside a script note, noteIndent is two spaces, so blocks that
                                // start a new line there are indented under the [[ opener.
                                data.append(noteIndent)
                                data.append("\n")
                            }
                            if (dualDialogueState > 0) dualDialogueState++
                            isUpcaseParagraph = false
                            isCharacterFound = true
                        } else if (parser.getAttributeValue(null, "Type").equals("action", ignoreCase = true) || parser.getAttributeValue(null, "Type").equals("general", ignoreCase = true)) {
                            data.append("\n")
                            data.append(noteIndent)
                            data.append("\n")
                            isUpcaseParagraph = false
                        } else if (parser.getAttributeValue(null, "Type").equals("parenthetical", ignoreCase = true) || parser.getAttributeValue(null, "Type").equals("dialogue", ignoreCase = true)) {
                            // Parentheticals and dialogue follow their cue on the next line, with
                            // no blank line between.
                            data.append("\n")
                            isUpcaseParagraph = false
                        } else if (parser.getAttributeValue(null, "Type").equals("lyrics", ignoreCase = true)) {
                            // A leading ~ marks lyrics in Fountain.
                            data.append("\n~")
                            isUpcaseParagraph = false
                        } else if (parser.getAttributeValue(null, "Type").equals("scene heading", ignoreCase = true)) {
                            // The scene number is held until this paragraph's end tag, which
                            // appends it as " #12#" for Number="12".
                            if (parser.getAttributeValue(null, "Number") != null) {
                                sceneNum = parser.getAttributeValue(null, "Number")
                            }
                            data.append("\n")
                            data.append(noteIndent)
                            data.append("\n")
                            isUpcaseParagraph = true
                            isSceneHeading = true
                        } else if (parser.getAttributeValue(null, "Type").equals("transition", ignoreCase = true)) {
                            data.append("\n")
                            data.append(noteIndent)
                            // Transitions are forced with a leading "> ".
                            data.append("\n> ")
                            isUpcaseParagraph = true
                        } else {
                            isUpcaseParagraph = false
                        }
                        // Centred paragraphs other than transitions get "> " now and " <" at their
                        // end tag, so THE END becomes "> THE END <". A centred transition keeps
                        // only its own "> " and gets no closing " <".
                        if (parser.getAttributeValue(null, "Alignment") != null && parser.getAttributeValue(null, "Alignment").equals("center", ignoreCase = true)) {
                            if (parser.getAttributeValue(null, "Type").equals("transition", ignoreCase = true) == false) {
                                data.append("> ")
                                isCentered = true
                            }
                        }
                    } else if (parser.name.equals("dualdialogue", ignoreCase = true)) {
                        dualDialogueState = 1
                    } else if (parser.name.equals("scriptnote", ignoreCase = true)) {
                        // Script notes are wrapped in [[ ]], and noteIndent stays two spaces until
                        // the ScriptNote end tag.
                        data.append(" [[ ")
                        noteIndent = "  "
                    } else if (parser.name.equals("text", ignoreCase = true)) {
                        //get style tag and output style tag depending on the line
                        var endingContextStyle = false

                        // The flags add up from the Style attribute; for example "Bold+Underline"
                        // sets both. They are cleared after the text is written.
                        if (parser.getAttributeValue(null, "Style") != null) {
                            if (parser.getAttributeValue(null, "Style").lowercase(Locale.ROOT).contains("underline")) isUnderlineStart = true
                            if (parser.getAttributeValue(null, "Style").lowercase(Locale.ROOT).contains("bold")) isBoldStart = true
                            if (parser.getAttributeValue(null, "Style").lowercase(Locale.ROOT).contains("italic")) isItalicStart = true
                            if (parser.getAttributeValue(null, "Style").lowercase(Locale.ROOT).contains("allcaps")) isAllcapsStart = true
                            // endingContextStyle is true when this Text repeats the Style of the
                            // previous Text in the same paragraph. A Text without Style never
                            // joins.
                            endingContextStyle = parser.getAttributeValue(null, "Style") == oldTextStyleCache
                        }
                        oldTextStyleCache = parser.getAttributeValue(null, "Style") ?: ""

                        // nextText returns the element's text and leaves the parser on its end
                        // tag. The loop's next() then moves past that tag, so it is not seen
                        // below.
                        line = parser.nextText()

                        // Empty or missing text adds nothing for this element.
                        if (line == null || line == "") continue

                        // Only the first non-empty text of an uncentred scene heading is checked,
                        // since isSceneHeading is cleared after it. "BEACH - DAY" gets a leading .
                        // to force it as a heading, while "INT. HOUSE" and "I/E. CAR" are left as
                        // they are.
                        if (isSceneHeading && !isCentered) {
                            //force a scene heading that does not start with a standard prefix
                            if (line.uppercase(Locale.ROOT).matches("^(INT|EXT|EST|(I|INT)\\.?/(E|EXT)\\.?)[.\\-\\s].*".toRegex()) == false) data.append(".")
                        }
                        // Scene headings, transitions and text styled AllCaps are upper-cased.
                        if (isUpcaseParagraph || isAllcapsStart) line = line.uppercase(Locale.ROOT)

                        // Applies only to the first text after a Character paragraph opens. With
                        // the preference off, "McCoy" becomes "@McCoy" and "JOHN" stays as it is;
                        // with it on, both come out upper case.
                        if (isCharacterFound) {
                            //force character names that are not upper case unless they should be upcased
                            line = if (!isUpcasePref && line.uppercase(Locale.ROOT) != line) {
                                "@$line"
                            } else line.uppercase(Locale.ROOT)
                            isCharacterFound = false
                        }

                        // Openers are written bold, italic, underline, and closers in the reverse
                        // order, so Style="Bold+Italic" gives ***text***. When joining, as many
                        // trailing characters are cut as the previous closers used, since the same
                        // Style set the same flags. For example, two Bold texts "Hi" and " there"
                        // give **Hi there**.
                        if (!endingContextStyle) {
                            if (isBoldStart) data.append("**")
                            if (isItalicStart) data.append("*")
                            if (isUnderlineStart) data.append("_")
                        } else {
                            //same style as the previous text element: remove its closing markers to join both
                            if (isUnderlineStart) data.setLength(data.length - 1)
                            if (isItalicStart) data.setLength(data.length - 1)
                            if (isBoldStart) data.setLength(data.length - 2)
                        }
                        data.append(line)
                        if (isUnderlineStart) {
                            data.append("_")
                            isUnderlineStart = false
                        }
                        if (isItalicStart) {
                            data.append("*")
                            isItalicStart = false
                        }
                        if (isBoldStart) {
                            data.append("**")
                            isBoldStart = false
                        }
                        isSceneHeading = false
                        if (isAllcapsStart) isAllcapsStart = false
                    }
                } else if (parser.eventType == XmlPullParser.END_TAG) {
                    if (parser.name.lowercase(Locale.ROOT) == "paragraph" && sceneNum != "") {
                        data.append(" #")
                        data.append(sceneNum)
                        data.append("#")
                        sceneNum = ""
                    }
                    if (parser.name.equals("paragraph", ignoreCase = true) && isCentered) {
                        data.append(" <")
                        isCentered = false
                    }
                    // The caret is appended at the first end tag the loop sees after the second
                    // cue has raised the state to 3.
                    if (dualDialogueState == 3) {
                        data.append(" ^")
                        dualDialogueState = 0
                    }
                    // Leaving Content ends the conversion, and anything after it in the document
                    // is ignored.
                    if (parser.name.equals("content", ignoreCase = true)) break
                    if (parser.name.equals("scriptnote", ignoreCase = true)) {
                        data.append(" ]] ")
                        noteIndent = ""
                    }
                }
            }
            line = data.toString()
            // replaceIndent removes a blank first and last line and any indentation shared by
            // every non-blank line. The header's first line starts at column zero, so no
            // indentation is removed.
            text = line.replaceIndent()
            // Switching the type before rendering means later render calls also dispatch to
            // renderFountain, and needsConversion becomes false.
            updateType(ScriptTypes.FOUNTAIN)
            renderFountain()
        }
        return true
    }

    /**
     * For file URIs, or when the content resolver is not used, returns the last path segment.
     * Otherwise it returns the display name from the resolver's first row, falling back to
     * MyScreenplay on a null pointer, SQLite or security error; an empty cursor keeps the path
     * segment.
     */
    fun getFileName(uri : Uri) : String {
        var fileName = uri.lastPathSegment.toString()

        if ("file" == uri.scheme) {
            return fileName
        }

        if ((activity.application as DaldaLixApplication).usesContentResolver()) {
            var cursor: Cursor? = null
            try {
                cursor = activity.contentResolver.query(uri, null, null, null, null)
                if (cursor != null)
                    if (cursor.moveToFirst()) {
                        val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        fileName = cursor.getString(index)
                    }
            } catch (ex: NullPointerException) {
                fileName = "MyScreenplay"
            } catch (ex: SQLiteException) {
                fileName = "MyScreenplay"
            } catch (ex: SecurityException) {
                fileName = "MyScreenplay"
            } finally {
                cursor?.close()
            }
        }
        return fileName
    }

    fun tooltipText(uri : Uri) : String {
        return getFileName(uri) + "\n" + uri.path
    }

    /**
     * An empty title falls back to the current uri's file name. Otherwise the title is
     * HTML-encoded before formatMarkup runs, so the markup that formatMarkup adds is not escaped.
     */
    fun formatTitle(t : String) : String {
        return if (t.isEmpty()) getFileName(uri) else FNHTMLScript.formatMarkup(TextUtils.htmlEncode(t))
    }

    /**
     * Reads the text from uri and sets type from it; gives false and a message if the uri can't be read.
     */
    fun loadText() : Pair<Boolean, String> {
        // Any status other than 1 stops here, and the message carries that code, for example -2
        // for a security error. updateUri then sets the type before the text is read, so type
        // follows the file name even if reading fails. The second value is the same message on
        // success and on failure, so it only matters together with false.
        val status = checkUriAccess(uri)
        if (status != 1) return Pair(false, String.format(Locale.getDefault(), activity.getString(R.string.error_loading_script_source) + uri + " Error code:  %d", status))
        updateUri(uri)
        return Pair(tryReadText(), activity.getString(R.string.error_cant_read_file_message))
    }

    // Launches one job per page in this scope; renderFountain uses bodyForScript instead.
    private fun CoroutineScope.bodyForScriptInline(pageCount: Int, job: Job, pages: Array<String?>, paginator: FNPaginator) {
        // Each page becomes a child of job on Dispatchers.Default, which lets job.complete()
        // followed by join() wait for all of them.
        for (pageIndex in 0 until pageCount) {
            launch(Dispatchers.Default + job) {
                bodyForScriptPage(pages, paginator, pageIndex)
            }
        }
    }

    fun tryReadText() : Boolean {
        var ret = false
        // On failure, text keeps its previous value and false is returned. Exceptions from
        // readText are caught here after readText has logged them.
        if (checkUriAccess(uri) == 1) {
            try
            {
                text = readText(uri)
                ret = true
            } catch (e: Exception) {
                Log.e("DaldaLix", activity.getString(R.string.error_loading_script_source) + uri, e)
            }
        } else
            Log.e("DaldaLix", String.format(Locale.getDefault(), activity.getString(R.string.error_loading_script_source) + uri + " Error code:  %d", checkUriAccess(uri)))
        return ret
    }

    fun readAsset(fileName: String)  : String {
        try {
            // Lines are joined without their line breaks, so the returned string has none. Any
            // failure, such as a missing asset, returns an empty string.
            val bufferedReader = BufferedReader(
                InputStreamReader(activity.baseContext.assets.open(fileName), Charset.forName("UTF-8"))
            )
            val stringBuilder = StringBuilder()

            //read line from file
            var mLine = bufferedReader.readLine()

            while (mLine != null) {
                stringBuilder.append(mLine)

                //get next line
                mLine = bufferedReader.readLine()
            }
            bufferedReader.close()
            return stringBuilder.toString()
        } catch (e: Exception) {
            return ""
        }
    }
    /**
     * Reads the whole stream as UTF-8 and ends every line, the last one included, with \n, so CRLF
     * input comes back with LF only. A provider that returns no stream gives an empty string, and
     * open or read failures are logged and rethrown to the caller.
     */
    fun readText(uri : Uri) : String {
        var isr : InputStreamReader
        val buf : BufferedReader?
        var line: String?
        var data : StringBuilder
        var inputStream : InputStream?
        try {
            inputStream = activity.contentResolver.openInputStream(uri)
            if (null == inputStream) return ""
            isr = InputStreamReader(inputStream, Charset.forName("UTF-8"))
            buf = BufferedReader(isr)
            data = StringBuilder()
            try {
                while (buf.readLine().also { line = it } != null) {
                    data.append(line)
                    data.append("\n")
                }
            } catch (ex: Exception) {
                Log.e("DaldaLix", activity.getString(R.string.error_cant_read_file_message), ex)
                System.gc()
                inputStream.close()
                // The caller reports the failure; no error text stands in for the script.
                throw ex
            }
            inputStream.close()
            buf.close()
            return data.toString()
        } catch (ex: Exception) {
            Log.e("DaldaLix", activity.getString(R.string.error_cant_read_file_message), ex)
            System.gc()
            throw ex
        }
    }

    fun hostActivity() : AppCompatActivity {
        return activity
    }

    /**
     * A call that finds isSaving already true returns false without writing. Each normal return
     * and each caught failure resets isSaving, and a null newText ends in the NullPointerException
     * catch and returns false.
     */
    @Synchronized
    fun saveToUri(uri: Uri, newText: String?): Boolean {
        if (!isSaving) {
            isSaving = true
            // write file
            try {
                val contentResolver = hostActivity().contentResolver
                val pfd = contentResolver.openFileDescriptor(uri, "w")
                if (pfd != null) {
                    // The text is written with Kotlin's default UTF-8 encoding, and truncate cuts
                    // the file to that byte count so none of the old content remains after a
                    // shorter text. For example, saving "abc" over a 10-byte file leaves 3 bytes.
                    val fileOutputStream = FileOutputStream(pfd.fileDescriptor)
                    // write new text
                    fileOutputStream.write(newText!!.toByteArray())
                    // truncate any old content beyond the new text
                    fileOutputStream.channel.truncate(newText.toByteArray().size.toLong())
                    // close stream
                    fileOutputStream.flush()
                    fileOutputStream.close()
                    // close pfd
                    pfd.close()
                    // return true flag
                    isSaving = false
                    return true
                }
                // Getting no file descriptor from the resolver counts as a failed save.
                isSaving = false
                return false
            } catch (e: IOException) {
                Log.e("DaldaLix", "Problem saving!!", e)
                e.printStackTrace()
            } catch (se: SecurityException) {
                Log.e("DaldaLix", "Problem saving!!", se)
                se.printStackTrace()
            } catch (f: NullPointerException) {
                Log.e("DaldaLix", "Problem saving!!", f)
                f.printStackTrace()
            }
            isSaving = false
        }
        return false
    }
    fun updateOutput(o: String) {
        output = o
    }
    fun updateType(t: ScriptTypes?) {
        type = t
        // Any type other than FOUNTAIN, null included, empties elements in place.
        if (t != ScriptTypes.FOUNTAIN) elements.clear()
    }
    /**
     * Non-file URIs are reported writable without a check. For file URIs, the descriptor is opened
     * in "wa" mode and closed, and any exception, including one from a null descriptor, gives
     * false.
     */
    fun isWritable(u: Uri): Boolean {
        // Opening for appending creates a missing file and leaves an existing one as it is.
        return (u.scheme != "file" || try {
            hostActivity().contentResolver.openFileDescriptor(u, "wa")!!.close()
            true
        } catch (e: Exception) {
            false
        })
    }
    fun setInvalidFileMessage() {
        output = activity.getString(R.string.invalidFile)
    }

    /**
     * Opens and at once closes a stream to test access: 1 means readable, -1 not found, -2 no
     * permission, -3 another I/O error and -4 a null pointer. A resolver that returns a null
     * stream still gives 1.
     */
    fun checkUriAccess(fileUri : Uri) : Int {
        var inputStream : InputStream?
        var status = 0
        try {
            inputStream = activity.contentResolver.openInputStream(fileUri)
            inputStream?.close()
            status = 1
        } catch (ex: FileNotFoundException) {
            Log.e("DaldaLix", "$fileUri: File not Found!", ex)
            status = -1
        } catch (ex: SecurityException) {
            Log.e("DaldaLix", "$fileUri: No privileges to access to this file!!", ex)
            status = -2
        } catch (ex: IOException) {
            Log.e("DaldaLix", "$fileUri: Input/Output Error!", ex)
            status = -3
        } catch (ex: NullPointerException) {
            Log.e("DaldaLix", "$fileUri: Null Pointer Exception Error!", ex)
            status = -4
        }
        return status
    }

    companion object {

        @JvmField
        val formatNames = arrayOf("Fountain", "Final Draft", "Trelby", "Celtx", "HTML", "Markdown", "Unknown")
    }

    /**
     * The script as a Final Draft document: each scene heading, action, character, parenthetical,
     * dialogue and transition of the Fountain text becomes a paragraph of that type.
     */
    val documentString: String
        get() {
            // Parses into a local list, so the instance's elements are left as they are. Each kept
            // element's text is HTML-encoded, so Tom & Jerry is written as Tom &amp; Jerry.
            val elements = ArrayList<FNElement>()
            FastFountainParser(text, elements, ArrayList())
            val content = StringBuilder()
            for (element in elements) {
                if (element.type in intArrayOf(1, 2, 3, 4, 5, 12)) {
                    content.append("<Paragraph Type=\"").append(FNElement.elementTypeString(element.type))
                        .append("\"><Text>").append(TextUtils.htmlEncode(element.text)).append("</Text></Paragraph>\n")
                }
            }
            // The title page the parser collects is not used. The document always declares
            // DocumentType Script, so the screenplay check in render accepts it when it is read
            // back.
            return "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>\n" +
                "<FinalDraft DocumentType=\"Script\" Template=\"No\" Version=\"1\">\n<Content>\n$content</Content>\n</FinalDraft>\n"
        }
}
