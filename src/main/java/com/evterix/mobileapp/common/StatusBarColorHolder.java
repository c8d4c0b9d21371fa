/*
 * Holds the status bar color and notifies observers when it changes. A new observer is updated at
 * once, so it gets the current color without waiting for a change.
 */
package com.evterix.mobileapp.common;

import android.graphics.Color;
import android.util.Log;

import com.google.inject.Singleton;

import java.util.Observable;
import java.util.Observer;

@Singleton
public class StatusBarColorHolder extends Observable {

    private static final String LOG_TAG = "StatusBarColorHolder";
    private static final String DEFAULT_STATUS_BAR_COLOR = "#000000";
    private String statusBarColor = DEFAULT_STATUS_BAR_COLOR;
    /**
     * Starts as black, so getAndroidStatusBarColor is valid before any setter call.
     */
    private int parsedStatusBarColor = Color.parseColor(statusBarColor);

    public int getAndroidStatusBarColor() {
        return parsedStatusBarColor;
    }

    @Override
    public void addObserver(Observer observer) {
        super.addObserver(observer);
        observer.update(this, null);
    }

    public void setStatusBarColor(String statusBarColor) {
        try {
            // Parsing comes first, so an unparseable string throws before any field changes and no
            // observer is notified; setChanged is required, or notifyObservers does nothing.
            parsedStatusBarColor = Color.parseColor(statusBarColor);
            this.statusBarColor = statusBarColor;
            setChanged();
            super.notifyObservers();
        } catch (IllegalArgumentException e) {
            Log.w(LOG_TAG, "Cannot parse color " + statusBarColor, e);
        }
    }

}
