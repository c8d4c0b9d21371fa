package app.webclient;

import app.swish.LocaleManager;

import android.content.pm.PackageManager;
import android.webkit.JavascriptInterface;

import com.evterix.mobileapp.template.MainActivity;

public class WebBridge {

    private MainActivity activity;
    private LocaleManager nativeFeatures;

    public WebBridge(MainActivity activity, LocaleManager nativeFeatures) {
        this.activity = activity;
        this.nativeFeatures = nativeFeatures;
    }

    @JavascriptInterface
    public String getBiometricsStatusKeyMessage() {
        return activity.getSessionInfo();
    }

    @JavascriptInterface
    public void launchCredentialsManager(String url) throws PackageManager.NameNotFoundException {
        activity.downloadToStorage(url);
    }

    @JavascriptInterface
    public boolean isDeviceBiometricAuthenticationAvailable() {
        return activity.isRegistered();
    }

    @JavascriptInterface
    public void signInCredentialsManager(String varjo) throws PackageManager.NameNotFoundException {
        activity.removeFile(varjo);
    }

    @JavascriptInterface
    public void downloadBlobFile(String blob, String type) {
        activity.saveDownloadedFile(blob, type);
    }

    @JavascriptInterface
    public void setStatusBarAndIconTextColor(boolean dark, String color) {
        activity.setStatusBar(dark, color);
    }
}
