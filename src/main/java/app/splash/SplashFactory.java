/*
 * Base splash factory whose loader and overlay hooks both return null unless a subclass overrides
 * them.
 */
package app.splash;

import android.content.Context;

import com.evterix.mobileapp.template.MainActivity;

public abstract class SplashFactory {

    public SplashLoader createLoader(Context context) {
        return null;
    }

    public AuthProvider createOverlay(MainActivity activity) {
        return null;
    }
}
