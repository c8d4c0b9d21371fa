/*
 * Routes URLs inside the in-app browser page. Mailto links open an email app and reload the page,
 * BankID URLs launch the BankID app, and all others load in the WebView itself. When no app is
 * found for a launched intent, ExternalBrowserActivity.showAppNotFound is called. Guice injection
 * sets the activity.
 */
package com.evterix.mobileapp.template;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evterix.mobileapp.common.EvterixUrlHelper;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class ExternalBrowserWebViewClient extends WebViewClient {

    private static final String LOG_TAG = ExternalBrowserWebViewClient.class.getSimpleName();
    /**
     * Package that the BankID intent is limited to.
     */
    private static final String BANK_ID_PACKAGE = "com.bankid.bus";

    private ExternalBrowserActivity externalBrowserActivity;
    
    @Inject
    private EvterixUrlHelper evterixUrlHelper;

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.d(LOG_TAG, "shouldOverrideUrlLoading: " + url);
        boolean consumed;

        if (url.startsWith("mailto:")) {
            processMailtoUrl(url);
            view.reload();
            // Returning true keeps the WebView from loading the mailto URL itself.
            consumed = true;
        } else if (EvterixUrlHelper.isBankIdUrl(url)) {
            consumed = true;
            processBankIdApp(url);
        } else {
            consumed = false;
        }

        return consumed;
    }

    private void processMailtoUrl(String url) {
        // The recipient is the address before any ?subject= or other query; a bare "mailto:" has
        // an empty one.
        String recipient = MailTo.parse(url).getTo();

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        // Only the recipient is set; a subject or body from the link is not passed on.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
        try {
            externalBrowserActivity.startActivity(emailIntent);
        } catch (ActivityNotFoundException exception) {
            externalBrowserActivity.showAppNotFound();
        }
    }

    private void processBankIdApp(String bankIdUrl) {
        try {
            Log.d(LOG_TAG, "Starting bankId: " + bankIdUrl);

            Intent launchBankIdIntent = new Intent();
            // Limits the intent to the BANK_ID_PACKAGE app. If it is not installed, startActivity
            // throws ActivityNotFoundException and showAppNotFound() runs.
            launchBankIdIntent.setPackage(BANK_ID_PACKAGE);
            launchBankIdIntent.setAction(Intent.ACTION_VIEW);
            launchBankIdIntent.setData(Uri.parse(bankIdUrl));

            externalBrowserActivity.startActivity(launchBankIdIntent);

        } catch (ActivityNotFoundException exception) {
            externalBrowserActivity.showAppNotFound();
        }
    }

    @Inject
    public void setExternalBrowserActivity(Activity activity) {
        this.externalBrowserActivity = (ExternalBrowserActivity) activity;
    }

    @Inject
    public void setEvterixUrlHelper(EvterixUrlHelper evterixUrlHelper) {
        this.evterixUrlHelper = evterixUrlHelper;
    }

}
