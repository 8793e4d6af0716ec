// Stand-in for the RateMyApp library's dialog listeners' common type (no registry here serves it):
// answers a button (DialogInterface.BUTTON_*) of one of the prompt's dialogs.
package com.mariosangiorgio.ratemyapp.listeners;

import androidx.fragment.app.FragmentActivity;

public interface DialogListener {
    void onClick(FragmentActivity activity, int which);
}
