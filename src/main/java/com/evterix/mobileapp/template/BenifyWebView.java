/*
 * Turns soft-keyboard show and hide into calls on the loaded page's script. `init` registers
 * `notifyKeyboardChanged` as the keyboard listener. `onSizeChanged` treats any height below 80% of
 * the display as an open keyboard and reports it to that listener. `notifyKeyboardChanged` then
 * runs a `javascript:` URL that calls `fpsMobileApp.keyboardAppeared` or `keyboardDisappeared`,
 * but only when the page defines that function. The view also keeps a `MainActivity` reference for
 * other code and installs a `MainWebViewClient`.
 */
package com.evterix.mobileapp.template;

import app.splash.AuthProvider;
import app.webclient.MainWebViewClient;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class BenifyWebView extends WebView {

    private MainActivity mainActivity;
    private KeyboardChangeListener keyboardListener;

    interface KeyboardChangeListener {
        void onKeyboardChanged(boolean keyboardOpen);
    }

    public BenifyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);
        // Wiring the listener here means every resize after construction reaches page script;
        // calling `setOnKeyboardChangeListener` later replaces this and stops those notifications.
        this.setOnKeyboardChangeListener(this::notifyKeyboardChanged);
    }

    private void notifyKeyboardChanged(boolean keyboardOpen) {
        String js;
        if (keyboardOpen) {
            js = "javascript:(function f() { if (window.fpsMobileApp && typeof fpsMobileApp.keyboardAppeared === 'function') { fpsMobileApp.keyboardAppeared() }})()";
        } else {
            js = "javascript:(function f() { if (window.fpsMobileApp && typeof fpsMobileApp.keyboardDisappeared === 'function') { fpsMobileApp.keyboardDisappeared() }})()";
        }
        // Loading a `javascript:` URL runs the script in the current page instead of navigating,
        // and the `typeof` guard keeps pages without the hook from raising errors.
        this.loadUrl(js);
    }

    public void setupWebViewClient(MainActivity mainActivity, AuthProvider authProvider){
        // The third constructor argument is always null here; `authProvider` is passed through
        // unchanged.
        this.setWebViewClient(new MainWebViewClient(mainActivity, authProvider, null));
    }

    public MainActivity getMainActivity() {
        return this.mainActivity;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Example: a display 2000 px high gives a 1600 px threshold, so h=1100 reports open and
        // h=1900 reports closed; every size change reports, even when the state is unchanged.
        if (keyboardListener != null) {
            // Treat a view clearly shorter than the screen as an open soft keyboard
            if (getContext().getResources().getDisplayMetrics().heightPixels * 0.8 > h) {
                keyboardListener.onKeyboardChanged(true);
            } else {
                keyboardListener.onKeyboardChanged(false);
            }
        }
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void setOnKeyboardChangeListener(KeyboardChangeListener l) {
        this.keyboardListener = l;
    }

}
