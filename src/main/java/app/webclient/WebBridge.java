/*
 * JavaScript bridge whose annotated methods page scripts can call once the object is added to a
 * WebView. Each call goes straight to MainActivity, covering biometric status and availability,
 * passkey creation and sign-in, saving blob downloads and status bar styling. WebView calls these
 * methods on its own background thread, not the UI thread, so the activity methods they reach run
 * on that thread.
 */
package app.webclient;

import app.swish.LocaleManager;

import android.content.pm.PackageManager;
import android.webkit.JavascriptInterface;

import com.evterix.mobileapp.template.MainActivity;

public class WebBridge {

    private MainActivity activity;
    private LocaleManager localeManager;

    public WebBridge(MainActivity activity, LocaleManager localeManager) {
        this.activity = activity;
        this.localeManager = localeManager;
    }

    @JavascriptInterface
    public String getBiometricsStatusKeyMessage() {
        // Returns whatever status string the activity reports, unchanged, to the calling script.
        return activity.getBiometricStatus();
    }

    @JavascriptInterface
    public void launchCredentialsManager(String optionsJson) throws PackageManager.NameNotFoundException {
        activity.createPasskey(optionsJson);
    }

    @JavascriptInterface
    public boolean isDeviceBiometricAuthenticationAvailable() {
        return activity.isBiometricAvailable();
    }

    @JavascriptInterface
    public void signInCredentialsManager(String optionsJson) throws PackageManager.NameNotFoundException {
        activity.signInPasskey(optionsJson);
    }

    @JavascriptInterface
    public void downloadBlobFile(String blob, String fileName) {
        activity.saveDownloadedFile(blob, fileName);
    }

    @JavascriptInterface
    public void setStatusBarAndIconTextColor(boolean darkIcons, String color) {
        // darkIcons and the color string are passed unchanged; the activity decides how the color
        // is parsed and applied.
        activity.setStatusBar(darkIcons, color);
    }
}
