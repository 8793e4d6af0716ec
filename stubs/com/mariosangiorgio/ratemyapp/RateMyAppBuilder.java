// Stand-in for the RateMyApp library's builder (com.mariosangiorgio.ratemyapp; no registry here serves
// it): holds how many launches and days pass before the rating prompt, and the action that prompts.
package com.mariosangiorgio.ratemyapp;

import com.mariosangiorgio.ratemyapp.actions.Action;

public class RateMyAppBuilder {
    private int launchesBeforeRating;
    private int daysBeforeRating;
    private Action action;

    public int getLaunchesBeforeRating() {
        return launchesBeforeRating;
    }

    public void setLaunchesBeforeRating(int launchesBeforeRating) {
        this.launchesBeforeRating = launchesBeforeRating;
    }

    public int getDaysBeforeRating() {
        return daysBeforeRating;
    }

    public void setDaysBeforeRating(int daysBeforeRating) {
        this.daysBeforeRating = daysBeforeRating;
    }

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }
}
