/*
 * Prepares an XSLT transform over screenplay pages. At construction it loads a stylesheet from the
 * app's raw resources into a Transformer and pairs an empty source with a result backed by a
 * StringWriter, keeping the script's page lists alongside. Its companion holds the same emphasis
 * patterns as FNHTMLScript, plus its own groupTypes and skipTypes.
 */
package com.daldalix.daldalix

import java.io.StringWriter
import java.util.regex.Pattern
import javax.xml.transform.Transformer
import javax.xml.transform.TransformerConfigurationException
import javax.xml.transform.TransformerFactory
import javax.xml.transform.stream.StreamResult
import javax.xml.transform.stream.StreamSource

class FNFDXScript 
    (titlePageDictList: ArrayList<MutableMap<String, MutableList<String>>>, script: Script, daldalix: DaldaLix) {
    
    // Anything a transform writes to streamResult accumulates in writer.
    private val streamResult: StreamResult
    private val streamSource: StreamSource
    private val writer: StringWriter = StringWriter()
    private val transformer: Transformer?
    private val pages: MutableList<MutableList<FNElement>>
    var text: String? = null
    
    init {
        streamResult = StreamResult(writer)
        // Created with no input, so an input has to be set on it before a transform can read from
        // it.
        streamSource = StreamSource()
        pages = script.pages
        // A temporary is used so that the val transformer is assigned exactly once. If the factory
        // rejects the stylesheet, the exception is only printed and transformer stays null.
        var temptransformer: Transformer? = null
        try {
            val transformerFactory: TransformerFactory = TransformerFactory.newInstance()
            // The XSLT stylesheet is read from a raw app resource on every construction, and the
            // stream closed once the transformer holds it.
            temptransformer = daldalix.resources.openRawResource(R.raw.flattentext).use { transformerFactory.newTransformer(StreamSource(it)) }
        } catch (e: TransformerConfigurationException) {
            e.printStackTrace()
        }
        transformer = temptransformer
    }
    
    companion object {
        /**
         * The three-asterisk and mixed underscore forms are listed before the shorter runs so that
         * a longer run is not split by a shorter pattern.
         */
        private val boldItalicUnderlinePattern = Pattern.compile("(?:_\\*{3}|\\*{3}_)([^*]+?)(?:_\\*{3}|\\*{3}_)")
        private val boldItalicPattern = Pattern.compile("(?:\\*{3})([^*]+?)(?:\\*{3})")
        private val boldUnderlinePattern = Pattern.compile("(?:_\\*{2}|\\*{2}_)([^*_]+?)(?:_\\*{2}|\\*{2}_)")
        private val italicUnderlinePattern = Pattern.compile("(?:_\\*{1}|\\*{1}_)([^*_]+?)(?:_\\*{1}|\\*{1}_)")
        private val boldPattern = Pattern.compile("(?:\\*{2})(?!\\*{2})([^*]+?)(?:\\*{2})")
        private val italicPattern = Pattern.compile("(?<!\\*)(?:\\*{1})(?!\\*{1})([^\\*]+?)(?:\\*{1})(?!\\*{1})(?!\\*{1})")
        private val underlinePattern = Pattern.compile("(?:_)([^_]+?)(?:_)")
        private val notePattern = Pattern.compile("\\[{2}(.*?)]{2}")
        private val groupTypes = intArrayOf(4, 2, 9)
        /**
         * Unlike FNHTMLScript.skipTypes, this list also includes type 0.
         */
        private val skipTypes = intArrayOf(10, 11, 6, 0)
    }
}
