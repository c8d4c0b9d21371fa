package app.swish;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Utility class for launching the BankID app from your app.
 * <p>
 * This class provides a method to open the BankID app using a URL, handling the case
 * where the target app is not installed by invoking a callback. All methods are static
 * and the class cannot be instantiated.
 */
public abstract class ExternalAppLauncher {
    // The class is abstract and cannot be used as such.

    public static void launch(Activity activity, String url, AppNotFoundListener listener) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // Limiting the intent to one package makes startActivity throw
            // ActivityNotFoundException instead of offering another handler, which is what reaches
            // the listener.
            intent.setPackage("com.bankid.bus");
            intent.setData(Uri.parse(url));
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            listener.onAppNotFound();
        }
    }

    /**
     * Invoked synchronously inside launch, on the caller's thread.
     */
    public interface AppNotFoundListener {
        /**
         * Called when the external app is not found.
         */
        void onAppNotFound();
    }
}
