/*
 * WebView client for the main screen that decides, for each navigation, whether the WebView loads
 * a URL, another app or browser receives it, or it becomes a download. UrlRouter supplies the URL
 * rules and tracks SSO state across page starts and navigations. When a page finishes, cookies are
 * flushed, the push token is registered, the loading view is hidden and splash removal is
 * scheduled. Errors reported through the older error callback stop the page and pass the failing
 * URL to the activity to load later.
 */
package app.webclient;

import app.splash.AuthProvider;
import app.swish.ExternalAppLauncher;
import app.swish.SwishLauncher;
import app.swish.UrlRouter;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evterix.mobileapp.template.MainActivity;
import com.evterix.mobileapp.template.R;

public class MainWebViewClient extends WebViewClient {

    private MainActivity activity;
    private UrlRouter urlRouter;

    public MainWebViewClient(
            MainActivity activity,
            AuthProvider authProvider,
            ErrorReporter errorReporter) {
        this.activity = activity;
        this.urlRouter = new UrlRouter(activity);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Only this errorCode form of the callback defers the URL; the request-based overload
        // below keeps the default behaviour.
        view.stopLoading();
        activity.deferLoad(failingUrl);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
    }

    private void showUpdateDialog() {
        activity.showUpdateDialog();
    }

    private void openIntentUri(String url) {
        try {
            // No action is set, only the URI as data; if nothing resolves it, the activity shows
            // its unsupported-scheme error.
            Intent intent = new Intent();
            intent.setData(Uri.parse(url));
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            activity.showUnsupportedSchemeError();
        }
    }

    private void openViewUri(String url) {
        // Unlike openIntentUri there is no catch here, so an ActivityNotFoundException from
        // startActivity reaches the caller.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(intent);
    }

    private void openExternalBrowser(String url) {
        activity.openExternalBrowser(url);
    }

    private void sendEmail(String url) {
        String email = MailTo.parse(url).getTo();
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        try {
            activity.startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            activity.showUnsupportedSchemeError();
        }
    }

    public void dialPhone(String url) {
        // Takes the text between the first and second colon, e.g. "tel:123" gives "123"; "tel:"
        // alone has no second element and throws ArrayIndexOutOfBoundsException.
        String phoneNumber = url.split(":")[1];
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phoneNumber));
        // With no dialer app installed nothing happens and no error is shown.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        }
    }

    public void openBankId(String url) {
            ExternalAppLauncher.launch(activity, url, new ExternalAppLauncher.AppNotFoundListener() {
                @Override
                public void onAppNotFound() {
                    activity.showPageNotFoundDialog();
                }
            });
    }

    public void openSwish(String url) {
        // A missing Swish app is reported by showing the activity's update dialog.
        SwishLauncher.launchSwish(activity, url, this::showUpdateDialog, activity.getString(R.string.url_scheme));
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Writes cookies to persistent storage on every page finish, so they are kept if the app
        // process ends.
        CookieManager.getInstance().flush();
        activity.registerPushToken();
        activity.hideLoadingView();

        // Splash removal is only scheduled while the splash is still on screen.
        if (activity.isSplashShown()) {
            activity.scheduleSplashRemoval();
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Every page start is offered to the router, including loads that never pass through
        // shouldOverrideUrlLoading.
        urlRouter.registerSsoUrl(url);
        // A URL for which isDownloadable returns false is stopped and sent to onDownloadRequested;
        // a true result lets it load.
        if (!UrlRouter.isDownloadable(url)) {
            view.stopLoading();
            activity.onDownloadRequested(url);
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        // Plain "http:" URLs stay blocked
        boolean handled = true;
        if (url != null) {
            if (!url.startsWith("http:")) {
                // Web URLs go through the router. Internal ones either load here, with handled set
                // to false, or become downloads, using the same isDownloadable test as
                // onPageStarted. Force-browser URLs open through ACTION_VIEW with the tag
                // stripped, and the rest go to the activity's external browser.
                if (UrlRouter.isHttpUrl(url)) {
                    if (urlRouter.shouldOpenInternally(url)) {
                        if (!UrlRouter.isDownloadable(url)) {
                            activity.onDownloadRequested(url);
                        } else {
                            handled = false;
                        }
                    } else if (UrlRouter.isForceOpenInBrowser(url)) {
                        openViewUri(UrlRouter.stripForceBrowserTag(url));
                    } else {
                        openExternalBrowser(url);
                    }
                } else {
                    // Non-web schemes are matched by prefix; any unrecognised scheme falls through
                    // to openIntentUri.
                    if (url.startsWith("mailto:")) {
                        sendEmail(url);
                    } else if (url.startsWith("tel:")) {
                        dialPhone(url);
                    } else if (url.startsWith("bankid://")) {
                        openBankId(url);
                    } else if (url.startsWith("swish://")) {
                        openSwish(url);
                    } else {
                        openIntentUri(url);
                    }
                }

                // Reaching a base URL while the SSO flag is set clears the flag, whichever branch
                // handled the URL.
                if (urlRouter.isSsoHandled() && urlRouter.isBaseUrl(url)) {
                    urlRouter.setSsoHandled(false);
                }
            }
        }
        // True keeps the WebView from loading the URL; only the internal, downloadable branch
        // returns false.
        return handled;
    }
}
