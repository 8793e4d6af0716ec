/*
 * Builds and shows an about dialog whose message is the text of a raw UTF-8 resource, read line by
 * line into a buffer. Back presses and outside touches cannot dismiss it, so the single positive
 * button is the way out, and that click goes to a PrefFlagClickListener built with the activity.
 */
package com.daldalix.daldalix

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.nio.charset.Charset
import unnamed.PrefFlagClickListener

internal class AboutDialogJob(
    private val builder: MaterialAlertDialogBuilder,
    private val activity: ClamDiggerActivity
) {
    fun run() {
        builder.setCancelable(false)
        builder.setTitle("About " + activity.getString(R.string.clamDigger))
        val buffer = StringBuilder()
        val inputStream = activity.resources
            .openRawResource(R.raw.about_analysis)
        val reader = BufferedReader(
            InputStreamReader(inputStream, Charset.forName("UTF-8"))
        )
        try {
            var nextLine: String?
            while (reader.readLine().also { nextLine = it } != null) {
                buffer.append(nextLine)
                // readLine strips line terminators, so the platform line separator is appended
                // after each line to keep the resource's line breaks.
                buffer.append(String.format("%n"))
            }
            reader.close()
            inputStream.close()
        } catch (e: IOException) {
            // On a read error the exception is only printed, and the dialog still shows whatever
            // lines were read before it.
            e.printStackTrace()
        }
        builder.setMessage(buffer.toString())
        builder.setPositiveButton(
            "Got it",
            PrefFlagClickListener(1, activity)
        )
        builder.show()
    }
}
