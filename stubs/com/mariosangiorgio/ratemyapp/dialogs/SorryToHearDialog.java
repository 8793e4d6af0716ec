// Stand-in for the RateMyApp library's SorryToHearDialog (no registry here serves it).
package com.mariosangiorgio.ratemyapp.dialogs;

public class SorryToHearDialog extends RateDialog {
    public SorryToHearDialog() {
        super("Sorry to hear that. We will not ask again.", "OK", null, null);
    }
}
