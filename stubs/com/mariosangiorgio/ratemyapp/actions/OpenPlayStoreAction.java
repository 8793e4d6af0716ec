// Stand-in for the RateMyApp library's OpenPlayStoreAction (no registry here serves it): opens the
// app's store page to rate it, and the prompt is not shown again.
package com.mariosangiorgio.ratemyapp.actions;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import androidx.fragment.app.FragmentManager;
import com.mariosangiorgio.ratemyapp.PreferencesManager;

public class OpenPlayStoreAction implements Action {
    private final PreferencesManager preferencesManager;

    public OpenPlayStoreAction(PreferencesManager preferencesManager) {
        this.preferencesManager = preferencesManager;
    }

    @Override
    public void perform(Activity activity, FragmentManager fragmentManager) {
        preferencesManager.setAlertEnabled(false);
        String packageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
