package app.splash;

import app.swish.AnimationCallback;

public abstract class SplashAnimation {
    private AnimationCallback callback;

    public abstract void start();

    public abstract void dismiss();

    public abstract boolean isRunning();

    public AnimationCallback getCallback() {
        return callback;
    }

    public void setCallback(AnimationCallback callback) {
        this.callback = callback;
    }
}
