package app.swish;

import android.view.Window;
import android.view.WindowManager;

/**
 * Utility class for Android window flags.
 * <p>
 * This class provides a method that lets the window draw the backgrounds of the system bars.
 * All methods in this class are static and the class cannot be instantiated.
 */
public abstract class WindowSecurity {
    // The class is abstract and cannot be used as such.

    public static void setWindowStyle(Window window) {
        // Adds to the window's existing flags rather than replacing them, so flags set earlier
        // stay in place.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    }
}
