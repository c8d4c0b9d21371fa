/*
 * Base for splash animations. Subclasses implement start, dismiss and isRunning, and the class
 * holds an optional completion listener that they read through getCallback.
 */
package app.splash;

import com.evterix.mobileapp.common.splashScreen.AnimationListener;

public abstract class SplashAnimation {
    private AnimationListener callback;

    public abstract void start();

    public abstract void dismiss();

    public abstract boolean isRunning();

    public AnimationListener getCallback() {
        return callback;
    }

    public void setCallback(AnimationListener callback) {
        this.callback = callback;
    }
}
