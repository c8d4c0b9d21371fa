/*
 * Exposes methods to the page's JavaScript in the WebView and forwards status-bar colour,
 * push-registration state, logoff and language changes to the matching holder, service or
 * MainActivity. The two credential methods can still be called but do nothing.
 */
package com.evterix.mobileapp.template;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.evterix.mobileapp.common.Language;
import com.evterix.mobileapp.common.LanguageService;
import com.evterix.mobileapp.common.StatusBarColorHolder;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class JavaScriptInterface {

    private MainActivity mainActivity;

    @Inject
    private LanguageService languageService;
    
    @Inject
    private StatusBarColorHolder statusBarColorHolder;

    @JavascriptInterface
    public void setStatusBarColor(String color) {
        statusBarColorHolder.setStatusBarColor(color);
    }

    @JavascriptInterface
    public void registerPushToken(String isRegistered) {
        // Only the exact string true counts; null, TRUE or any other value records false.
        mainActivity.setTokenRegistered("true".equals(isRegistered));
    }

    @JavascriptInterface
    public void logoff(String message) {
        mainActivity.javaScriptInterfaceLogoff(message);
    }

    @JavascriptInterface
    @Deprecated
    public void clearStoredCredentials() {
        // Deprecated no-op
    }
    
    @JavascriptInterface
    @Deprecated
    public void proposeCredentials(String username, String password, String origin) {
        // Deprecated no-op
    }

    @JavascriptInterface
    public void changeLanguage(String id) {
        languageService.changeLanguage(Language.getLanguageById(id));
    }

    @Inject
    public void setMainActivity(Activity activity) {
        this.mainActivity = (MainActivity) activity;
    }
    
    @Inject
    public void setLanguageService(LanguageService languageProviderService) {
        this.languageService = languageProviderService;
    }

}
