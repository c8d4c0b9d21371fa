/*
 * Splash factory whose createSplash builds a LogoSplashAnimation inflated into the given parent
 * view.
 */
package app.splash;

import android.content.Context;
import android.view.ViewGroup;

public class DefaultSplashFactory extends SplashFactory {

    public SplashAnimation createSplash(Context context, ViewGroup parent) {
        return new LogoSplashAnimation(context, parent);
    }
}
