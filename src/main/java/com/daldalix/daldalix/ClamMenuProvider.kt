/*
 * Supplies the clam digger screen's options menu and handles its items. On creation it inflates
 * the menu, keeps the print item on the activity and shows that item only when dugClams already
 * has entries. Selecting an item closes the activity, shows the about screen, opens settings, or
 * builds one HTML report from every dug clam and passes it to the activity's PrintDoer, which is
 * created on first use. Every item, including unknown ones, returns true.
 */
package com.daldalix.daldalix

import android.app.ActivityOptions
import android.content.ComponentName
import android.content.Intent
import android.os.Build
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.core.view.MenuProvider
import java.text.DateFormat
import java.util.Date

class ClamMenuProvider(val activity: ClamDiggerActivity) : MenuProvider {
    override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
        // Add menu items here
        menuInflater.inflate(R.menu.clam_menu, menu)

        // The item is stored on the activity because DigForClamsShowItem and
        // DigForClamsNothingFound later switch its visibility; findItem can return null, so every
        // use goes through a safe call.
        activity.menuItem = menu.findItem(R.id.clamPrint)
        // hide the print option until issues are found
        activity.menuItem?.isVisible = activity.dugClams.isNotEmpty()
    }

    /**
     * Left empty because the print item's visibility is set directly through activity.menuItem
     * rather than here.
     */
    override fun onPrepareMenu(menu: Menu) {
        // Handle the preparation of the menu if needed
    }

    /**
     * Returning true marks the selection as handled; the else branch does this even for ids this
     * menu does not know.
     */
    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        return when (menuItem.itemId) {
            // The home (up) button just closes the activity.
            android.R.id.home -> {
                activity.finish()
                true
            }
            R.id.aboutClam -> {
                activity.showAbout()
                true
            }
            R.id.settingsClam -> {
                // launch the settings page so that they can tweak any of this
                val intent = Intent(activity, ClamDiggerSettingsActivity::class.java)
                intent.component = ComponentName(activity, ClamDiggerSettingsActivity::class.java)
                // The scene transition bundle is passed only on S_V2 and newer; older versions
                // start the settings activity without it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2) {
                    activity.startActivity(
                        intent, ActivityOptions.makeSceneTransitionAnimation(activity).toBundle()
                    )
                } else {
                    activity.startActivity(intent)
                }
                return true
            }
            R.id.clamPrint -> {
                // print the dug clams as an HTML report
                val script = (activity.applicationContext as DaldaLixApplication).currentScript
                // The report header comes first: trimIndent removes the common leading whitespace
                // and the blank first line, and the font-face loads CourierPrime from the app's
                // assets for the code cells below.
                var pretty: String = ("\n" +
                        "            <html>" +
                        "<head>\n" +
                        "            <style>\n" +
                        "            @font-face {\n" +
                        "            font-family: 'CourierPrime';\n" +
                        "            src: url('file:///android_asset/fonts/CourierPrime-Regular.otf');\n" +
                        "            }\n" +
                        "            </style>\n" +
                        "            </head>\n" +
                        "            <body>\n" +
                        "            <center>" +
                        "<h1>${activity.getString(R.string.clamDigger)}</h1>\n" +
                        "            <h4>For \"${script.formatTitle(script.title)}\"</h4>\n" +
                        "            <h4>Created ${DateFormat.getDateTimeInstance().format(Date())}</h4></br>\n" +
                        "            </center>\n" +
                        "            <p>\n" +
                        "            <i><div style=\"margin-left: 40px; margin-right: 40px;\">" +
                        "Note:  These \"dumb\" automated tests can easily flag false positives, so use your <u>own</u> instincts" +
                        "\n            to determine what issues are real and should be addressed vs. suggestions that are complete insanity.  " +
                        "Good luck!!</div></i>\n            <p/>\n        ").trimIndent()
                // One table is built per dug clam, numbered from 1, so the third of five reads
                // "Issue 3 of 5". Each clam's pretty text fills the CourierPrime monospace cell,
                // between its description and advice.
                for (i in 0 until activity.dugClams.size) {
                    val d = activity.dugClams[i]
                    pretty += ("\n" +
                            "                <table style=\"width: 100%;\">\n" +
                            "                <tbody>\n" +
                            "                <tr>\n" +
                            "                <td style=\"width: 50%;\"><h2>Issue ${i + 1} of ${activity.dugClams.size}</h2></td>\n" +
                            "                <td style=\"width: 50%;text-align: right;\"><h3>${d.clam.name} in ${FNElement.elementTypeString(d.element.type)}</h3></td>\n" +
                            "                </tr>\n" +
                            "                <tr>\n" +
                            "                <td style=\"padding-left: 40px; ;width: 97%;\" colspan=\"2\">${d.clam.description}</td>\n" +
                            "                </tr>\n" +
                            "                <tr>\n" +
                            "                <td style=\"padding-left: 80px; font-size: 12pt; width: 97%; font-family: CourierPrime,Courier,monospace;\" colspan=\"2\">${d.pretty}</td>\n" +
                            "                </tr>\n" +
                            "                <tr>\n" +
                            "                <td style=\"padding-left: 40px;  width: 97%;\" colspan=\"2\">${d.clam.advice}</td>\n" +
                            "                </tr>\n" +
                            "                </tbody>\n" +
                            "                </table>\n" +
                            "                <p><h1> </h1></p>\n" +
                            "            ").trimIndent()
                }

                // The closing tags are added only after the loop, so the body wraps every issue
                // table.
                pretty += "</body></html>"
                // The PrintDoer is created only on the first print, then reused for later prints
                // from this activity.
                if (null == activity.printDoer) {
                    activity.printDoer = PrintDoer(activity)
                }

                // The clamDigger string serves as the job title, followed by the finished HTML
                // document.
                activity.printDoer!!.confirmAndPrint(activity.getString(R.string.clamDigger), pretty, true)

                true
            }
            else -> true
        }

    }

    override fun onMenuClosed(menu: Menu) {
    }
}
