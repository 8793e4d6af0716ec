// Stand-in for the RateMyApp library's DoYouLikeDialogListener (no registry here serves it): "yes"
// goes on to the want-to-rate step, "no" to the sorry-to-hear step.
package com.mariosangiorgio.ratemyapp.listeners;

import android.content.DialogInterface;
import androidx.fragment.app.FragmentActivity;
import com.mariosangiorgio.ratemyapp.PreferencesManager;
import com.mariosangiorgio.ratemyapp.actions.Action;

public class DoYouLikeDialogListener implements DialogListener {
    private final Action yesAction;
    private final Action noAction;

    public DoYouLikeDialogListener(PreferencesManager preferencesManager, Action yesAction, Action noAction) {
        this.yesAction = yesAction;
        this.noAction = noAction;
    }

    @Override
    public void onClick(FragmentActivity activity, int which) {
        Action next = which == DialogInterface.BUTTON_POSITIVE ? yesAction : noAction;
        next.perform(activity, activity.getSupportFragmentManager());
    }
}
