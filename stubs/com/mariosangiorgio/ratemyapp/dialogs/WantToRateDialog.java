// Stand-in for the RateMyApp library's WantToRateDialog (no registry here serves it).
package com.mariosangiorgio.ratemyapp.dialogs;

public class WantToRateDialog extends RateDialog {
    public WantToRateDialog() {
        super("Would you like to rate it on Google Play?", "Rate it", "No, thanks", "Later");
    }
}
