/*
 * Decides how the main WebView handles each URL and reacts to page events on behalf of
 * MainActivity. HTTP(S) URLs either load in place or go to ExternalBrowserActivity or a system
 * browser, as EvterixUrlHelper decides; mailto, tel and other schemes become intents. When a page
 * starts, a spinner is shown or the URL is downloaded as a file. When a page finishes, cookies are
 * saved and push, spinner and splash state are updated; errors are logged and, through the older
 * callback, passed to MainActivity. Guice injection sets the activity and the helper, and both are
 * needed before any callback runs.
 */
package com.evterix.mobileapp.template;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evterix.mobileapp.common.EvterixUrlHelper;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class EvterixWebViewClient extends WebViewClient {

    private static final String LOG_TAG = EvterixWebViewClient.class.getSimpleName();
    private MainActivity mainActivity;
    @Inject
    private EvterixUrlHelper evterixUrlHelper;

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.d(LOG_TAG, "shouldOverrideUrlLoading: " + url);
        // Returning true tells the WebView the URL was handled here and must not be loaded; false
        // lets it load normally.
        boolean consumed;

        if (EvterixUrlHelper.isHttpOrHttpsUrl(url)) { 
            if (!evterixUrlHelper.isOpenUrlInternally(url)) {
                // Force-open URLs go to whichever app handles ACTION_VIEW; others open in the
                // app's ExternalBrowserActivity.
                if (EvterixUrlHelper.isForceOpenInBrowser(url)) {
                    openChromeBrowser(url);
                } else {
                    openExternalBrowser(url);
                }
                consumed = true;
                
            } else {
                // Let the WebView load the URL itself
                consumed = false;
            }
        } else {
            if (url.startsWith("mailto:")) {
                processMailtoUrl(url);
            } else if (url.startsWith("tel:")) {
                dialPhoneNumber(url);
            } else {
                openApplication(url);
            }
            // Non-HTTP URLs are always consumed, even when no app takes them.
            consumed = true;
        }

        return consumed;
    }

    private void openApplication(String url) {
        try {
            Log.d(LOG_TAG, "Handling : " + url);
            // The intent carries only the parsed URL as its data; if no activity accepts it,
            // MainActivity.handleInvalidUrl is called.
            Intent launchIntent = new Intent();
            launchIntent.setData(Uri.parse(url));
            mainActivity.startActivity(launchIntent);
        } catch (ActivityNotFoundException exception) {
            mainActivity.handleInvalidUrl();
        }
    }

    private void openExternalBrowser(String url) {
        Intent externalBrowserIntent = new Intent(mainActivity, ExternalBrowserActivity.class);
        externalBrowserIntent.putExtra("url", url);
        // REORDER_TO_FRONT brings an existing ExternalBrowserActivity forward instead of stacking
        // a new one.
        externalBrowserIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        mainActivity.startActivity(externalBrowserIntent);
    }

    private void openChromeBrowser(String url) {
        Intent externalBrowserIntent = new Intent(Intent.ACTION_VIEW);
        externalBrowserIntent.setData(Uri.parse(url));
        mainActivity.startActivity(externalBrowserIntent);
    }

    private void processMailtoUrl(String url) {
        String recipient = MailTo.parse(url).getTo();

        // Only the recipient is passed on; a subject or body in the link is dropped.
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
        mainActivity.startActivity(emailIntent);
    }

    public void dialPhoneNumber(String url) {
        // Takes the part after the first colon, e.g. tel:123 gives 123, and rebuilds the tel: URI
        // from it.
        String[] splitUrl = url.split(":");
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + splitUrl[1]));
        // The dialer opens only if some app handles ACTION_DIAL; otherwise the link is ignored.
        if (intent.resolveActivity(mainActivity.getPackageManager()) != null) {
            mainActivity.startActivity(intent);
        }
    }


    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Runs for every started page, before the HTML check, so SSO hosts are recorded even for
        // downloads.
        evterixUrlHelper.registerSsoHostIfApplicable(url);

        Log.d(LOG_TAG, "onPageStarted: " + url);
        if (EvterixUrlHelper.isHtmlUrl(url)) {
            mainActivity.showLoadingSpinner();
        } else {
            // Non-HTML responses are not rendered: loading stops and MainActivity downloads the
            // URL instead.
            view.stopLoading();
            mainActivity.downloadFile(url);
        }
    }

    @Override
    public void onPageFinished(WebView view, final String url) {
        Log.d(LOG_TAG, "onPageFinished: " + url);

        // Saves the cookies to storage after each page: flush on API 21 and later,
        // CookieSyncManager on older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }

        mainActivity.registerPushToken();
        mainActivity.hideLoadingSpinner();
        // Runs after the spinner is hidden; MainActivity decides whether the splash can go.
        mainActivity.dismissSplashScreenIfNoErrorsAndNotAnimating();

        if (EvterixUrlHelper.isBankIdServiceProviderUrl(url)) {
            mainActivity.launchBankIdApp();
        }
    }

    /**
     * This method catches general errors with lower API
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Also reached on newer devices, because the default newer onReceivedError forwards
        // main-frame errors to this overload, so handleError runs for failed page loads there too.
        view.stopLoading();

        Log.d(LOG_TAG, "Error processing url: " + failingUrl + ", Error code: " + errorCode + " (" + description + ")");

        mainActivity.handleError(failingUrl);
    }

    /**
     * This method catches general errors with higher API
     */
    @Override
    @TargetApi(23)
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        Log.d(LOG_TAG, "Error processing url: " + view.getUrl() + ", originalUrl: " + view.getOriginalUrl() + ". Error code: "
                + error.getErrorCode() + " (" + error.getDescription() + ")");

        Log.d(LOG_TAG, "onReceivedError request headers: " + request.getRequestHeaders());

        // The superclass forwards main-frame errors to the older overload above; errors for other
        // resources are only logged.
        super.onReceivedError(view, request, error);

    }

    /**
     * This method catches HTTP error with higher API
     */
    @Override
    @TargetApi(21)
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        Log.d(LOG_TAG, "Error processing url: " + request.getUrl() + ",mimeType:" + errorResponse.getMimeType() + ", originalUrl: " + view.getOriginalUrl() + ". Error code: "
                + errorResponse.getStatusCode() + " (" + errorResponse.getData() + ")");

        Log.d(LOG_TAG, "onReceivedHttpError response headers: " + errorResponse.getResponseHeaders());

        super.onReceivedHttpError(view, request, errorResponse);
    }

    @Inject
    public void setMainActivity(Activity activity) {
        this.mainActivity = (MainActivity) activity;
    }

    @Inject
    public void setEvterixUrlHelper(EvterixUrlHelper evterixUrlHelper) {
        this.evterixUrlHelper = evterixUrlHelper;
    }

}
