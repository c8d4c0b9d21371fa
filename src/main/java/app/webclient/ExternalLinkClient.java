/*
 * WebView client for the external browser screen that sends mailto, bankid and swish links to
 * other apps and reports a missing app through the activity. Every other URL is left for the
 * WebView to load. Those starting with urlPrefix are also passed to activity.openInApp. When a
 * page finishes, its title becomes the activity title.
 */
package app.webclient;

import app.swish.ExternalAppLauncher;
import app.swish.SwishLauncher;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.MailTo;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evterix.mobileapp.template.ExternalBrowserActivity;
import com.evterix.mobileapp.template.R;

public class ExternalLinkClient extends WebViewClient {

    private final ExternalBrowserActivity activity;
    private final String urlPrefix;

    public ExternalLinkClient(ExternalBrowserActivity activity, String urlPrefix) {
        this.activity = activity;
        this.urlPrefix = urlPrefix;
    }

    private void sendEmail(String url) {
        // Only the recipient address is forwarded; other mailto fields such as subject or body are
        // not copied into the intent.
        String email = MailTo.parse(url).getTo();
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        try {
            activity.startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            // A device with no app for ACTION_SEND ends here instead of crashing.
            activity.showAppNotFound();
        }
    }

    public void openBankId(String url) {
            ExternalAppLauncher.launch(activity, url, new ExternalAppLauncher.AppNotFoundListener() {
                @Override
                public void onAppNotFound() {
                    activity.showAppNotFound();
                }
            });
    }

    public void openSwish(String url) {
        // A missing Swish app is reported through the activity, and the app's own URL scheme from
        // resources becomes the Swish callback target.
        SwishLauncher.launchSwish(activity, url, activity::onNotInstalled , activity.getString(R.string.url_scheme));
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        activity.setTitle(view.getTitle());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("mailto:")) {
            sendEmail(url);
            view.reload();
        } else if (url.startsWith("bankid://")) {
            openBankId(url);
        } else if (url.startsWith("swish://")) {
            openSwish(url);
        } else {
            // A prefix match is handed to openInApp, yet returning false below still lets this
            // WebView load the same URL.
            if (url.startsWith(urlPrefix)) {
                activity.openInApp(url);
            }
            return false;
        }
        // True stops the WebView from loading the link itself, since it was handed to another app.
        return true;
    }
}
