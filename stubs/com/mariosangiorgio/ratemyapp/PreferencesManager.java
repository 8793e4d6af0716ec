// Stand-in for the RateMyApp library's PreferencesManager (no registry here serves it): what the
// rating prompt remembers between launches.
package com.mariosangiorgio.ratemyapp;

public interface PreferencesManager {
    /** False once the user rated or declined: the prompt never shows again. */
    boolean isAlertEnabled();

    void setAlertEnabled(boolean enabled);

    int getLaunchCount();

    int getDaysSinceFirstLaunch();

    /** Counts this launch; the first one also starts the day count. */
    void recordLaunch();

    /** Starts the launch and day counts over ("ask me later"). */
    void resetCounts();
}
