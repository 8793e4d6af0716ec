// Stand-in for the RateMyApp library's SorryToHearDialogListener (no registry here serves it): the
// prompt is not shown again.
package com.mariosangiorgio.ratemyapp.listeners;

import androidx.fragment.app.FragmentActivity;
import com.mariosangiorgio.ratemyapp.PreferencesManager;

public class SorryToHearDialogListener implements DialogListener {
    private final PreferencesManager preferencesManager;

    public SorryToHearDialogListener(PreferencesManager preferencesManager) {
        this.preferencesManager = preferencesManager;
    }

    @Override
    public void onClick(FragmentActivity activity, int which) {
        preferencesManager.setAlertEnabled(false);
    }
}
