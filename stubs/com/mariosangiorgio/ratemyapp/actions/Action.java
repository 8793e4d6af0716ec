// Stand-in for the RateMyApp library's Action (no registry here serves it): a step of the rating prompt.
package com.mariosangiorgio.ratemyapp.actions;

import android.app.Activity;
import androidx.fragment.app.FragmentManager;

public interface Action {
    void perform(Activity activity, FragmentManager fragmentManager);
}
