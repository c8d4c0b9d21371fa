/*
 * Wraps a splash dialog and its context, tracks whether it has been dismissed, and leaves the
 * animation and the running state to subclasses. The static from method maps a type string to one
 * of three concrete screens. Callers may set an AnimationListener, then call animate; the subclass
 * reports onComplete to that listener when its animation ends.
 */
package com.evterix.mobileapp.common.splashScreen;

import android.content.Context;
import android.os.Build;

public abstract class AbstractSplashScreen {

    private final AbstractSplashScreenDialog dialog;
    private final Context context;

    private AnimationListener animationListener;
    /**
     * Set by dismiss and cleared by show, so dismiss acts only once per show.
     */
    private boolean dismissed;

    public AbstractSplashScreen(AbstractSplashScreenDialog dialog, Context context) {
        this.dialog = dialog;
        this.context = context;
    }

    protected AbstractSplashScreenDialog getDialog() {
        return dialog;
    }

    public Context getContext() {
        return context;
    }

    public AnimationListener getAnimationListener() {
        return animationListener;
    }

    public void setAnimationListener(AnimationListener animationListener) {
        this.animationListener = animationListener;
    }

    public abstract void animate();

    public abstract boolean isAnimating();

    public void show() {
        dismissed = false;
        getDialog().show();
    }

    public void dismiss() {
        if (!dismissed) {
            // The dialog is dismissed only while it is on screen, but the flag is set either way.
            if (getDialog() != null && getDialog().isShowing()) {
                getDialog().dismiss();
            }
            dismissed = true;
        }
    }

    public boolean isDismissed() {
        return dismissed;
    }

    /**
     * Setting the status bar colour is a window feature from API 21 (Lollipop); on older devices
     * the call does nothing.
     */
    public void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getDialog().getWindow().setStatusBarColor(color);
        }
    }

    /**
     * Returns null for any string other than the three listed; type must not be null because
     * equals is called on it.
     */
    public static AbstractSplashScreen from(String type, Context mainActivity) {
        if (type.equals("benify-se-default")) {
            return new BenifySplashScreen(mainActivity);
        } else if (type.equals("athlon-benify-default")) {
            return new AthlonSplashScreen(mainActivity);
        } else if (type.equals("mercer-benify-default")) {
            return new MercerSplashScreen(mainActivity);
        }
        return null;
    }

}
