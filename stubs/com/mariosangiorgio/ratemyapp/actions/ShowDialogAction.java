// Stand-in for the RateMyApp library's ShowDialogAction (no registry here serves it): shows one of
// the prompt's dialogs, answering its buttons through the given listener.
package com.mariosangiorgio.ratemyapp.actions;

import android.app.Activity;
import androidx.fragment.app.FragmentManager;
import com.mariosangiorgio.ratemyapp.dialogs.RateDialog;
import com.mariosangiorgio.ratemyapp.listeners.DialogListener;

public class ShowDialogAction implements Action {
    private final DialogListener listener;
    private final Class<? extends RateDialog> dialogClass;
    private final String tag;

    public ShowDialogAction(DialogListener listener, Class<? extends RateDialog> dialogClass, String tag) {
        this.listener = listener;
        this.dialogClass = dialogClass;
        this.tag = tag;
    }

    @Override
    public void perform(Activity activity, FragmentManager fragmentManager) {
        RateDialog dialog;
        try {
            dialog = dialogClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        dialog.setListener(listener);
        dialog.show(fragmentManager, tag);
    }
}
