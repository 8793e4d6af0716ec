// Stand-in for the RateMyApp library's WantToRateDialogListener (no registry here serves it): "rate"
// opens the store, "no thanks" stops the prompt, "later" starts the counts over.
package com.mariosangiorgio.ratemyapp.listeners;

import android.content.DialogInterface;
import androidx.fragment.app.FragmentActivity;
import com.mariosangiorgio.ratemyapp.PreferencesManager;
import com.mariosangiorgio.ratemyapp.actions.OpenPlayStoreAction;

public class WantToRateDialogListener implements DialogListener {
    private final PreferencesManager preferencesManager;
    private final OpenPlayStoreAction openPlayStoreAction;

    public WantToRateDialogListener(PreferencesManager preferencesManager, OpenPlayStoreAction openPlayStoreAction) {
        this.preferencesManager = preferencesManager;
        this.openPlayStoreAction = openPlayStoreAction;
    }

    @Override
    public void onClick(FragmentActivity activity, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            openPlayStoreAction.perform(activity, activity.getSupportFragmentManager());
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            preferencesManager.setAlertEnabled(false);
        } else {
            preferencesManager.resetCounts();
        }
    }
}
