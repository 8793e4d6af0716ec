// Stand-in for the RateMyApp library's dialogs' common type (no registry here serves it): a message
// with up to three buttons, each answered by the dialog's listener.
package com.mariosangiorgio.ratemyapp.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import com.mariosangiorgio.ratemyapp.listeners.DialogListener;

public abstract class RateDialog extends DialogFragment {
    private final String message, positive, negative, neutral;
    private DialogListener listener;

    protected RateDialog(String message, String positive, String negative, String neutral) {
        this.message = message;
        this.positive = positive;
        this.negative = negative;
        this.neutral = neutral;
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogInterface.OnClickListener click = (dialog, which) -> {
            if (listener != null) listener.onClick(requireActivity(), which);
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity()).setMessage(message).setPositiveButton(positive, click);
        if (negative != null) builder.setNegativeButton(negative, click);
        if (neutral != null) builder.setNeutralButton(neutral, click);
        return builder.create();
    }
}
