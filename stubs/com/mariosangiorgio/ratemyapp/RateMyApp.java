// Stand-in for the RateMyApp library's RateMyApp (no registry here serves it): the launch counts,
// the thresholds (empty = none) and the action that prompts for a rating.
package com.mariosangiorgio.ratemyapp;

import com.mariosangiorgio.ratemyapp.actions.Action;

public class RateMyApp {
    private final PreferencesManager preferencesManager;
    private final OptionalValue<Integer> daysBeforeRating;
    private final OptionalValue<Integer> launchesBeforeRating;
    private final Action action;

    public RateMyApp(PreferencesManager preferencesManager, OptionalValue<Integer> daysBeforeRating,
                     OptionalValue<Integer> launchesBeforeRating, Action action) {
        this.preferencesManager = preferencesManager;
        this.daysBeforeRating = daysBeforeRating;
        this.launchesBeforeRating = launchesBeforeRating;
        this.action = action;
    }

    public PreferencesManager getPreferencesManager() {
        return preferencesManager;
    }

    public OptionalValue<Integer> getDaysBeforeRating() {
        return daysBeforeRating;
    }

    public OptionalValue<Integer> getLaunchesBeforeRating() {
        return launchesBeforeRating;
    }

    public Action getAction() {
        return action;
    }
}
