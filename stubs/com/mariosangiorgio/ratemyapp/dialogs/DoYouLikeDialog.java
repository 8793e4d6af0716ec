// Stand-in for the RateMyApp library's DoYouLikeDialog (no registry here serves it).
package com.mariosangiorgio.ratemyapp.dialogs;

public class DoYouLikeDialog extends RateDialog {
    public DoYouLikeDialog() {
        super("Do you like this app?", "Yes", "No", null);
    }
}
