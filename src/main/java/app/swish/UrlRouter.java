package app.swish;

import android.content.Context;
import android.content.RestrictionsManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BaseBundle;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.evterix.mobileapp.template.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Handles URL classification and routing decisions for the WebView.
 * Determines whether a URL should open internally, externally, or in a browser
 * based on trusted host matching, SSO SAML flows, payment flows, and user preferences.
 */
public class UrlRouter {

    private static final String TAG = "UrlRouter";

    private Context context;
    private String baseUrl;
    private String redirectUrl;
    private String clientId;
    private String publicUrl;
    private String versionQuery;
    private String mdmQuery;
    /**
     * Grows only through registerSsoUrl and is never cleared, so a registered host stays trusted
     * for this router's lifetime.
     */
    private final List<String> trustedHosts = new ArrayList<>();
    private boolean ssoHandled = false;

    public UrlRouter(Context context) {
        this.context = context;
        this.baseUrl = context.getString(R.string.baseConfigBaseurl);
        this.redirectUrl = context.getString(R.string.baseConfigRedirectUrl);
        this.clientId = context.getString(R.string.baseConfigClientId);
        this.publicUrl = context.getString(R.string.baseConfigPublicurl);
    }

    /**
     * Remove the force-browser tag from a URL.
     */
    public static String stripForceBrowserTag(String url) {
        return url.replace("#mobileAppForceOpenInBrowser", "");
    }

    /**
     * Build the static version query parameter string from PackageInfo
     * and the default locale's language.
     */
    private void buildVersionQuery() {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ignored) {}

        String versionName = getVersionName(packageInfo);
        // e.g. versionName 1.2.3_msal with a Swedish default locale gives
        // mobileAppVersion=app_android_1.2.3&language=sv.
        versionQuery = "mobileAppVersion=app_android_" + versionName
                + "&language=" + Locale.getDefault().getLanguage();
    }

    /** Remove "_msal" from the version name. */
    private String getVersionName(PackageInfo packageInfo) {
        // Missing package info gives an empty version, so the query reads app_android_ with
        // nothing after it.
        String versionName = packageInfo != null ? packageInfo.versionName : "";
        return versionName.replace("_msal", "");
    }

    /**
     * Extract the last path segment from a URL string.
     * Returns null for empty, null, or no-path URLs.
     */
    public static String lastPathSegment(String url) {
        if (url == null || url.isEmpty() || url.lastIndexOf('/') == -1) {
            return null;
        }
        if (url.endsWith("/")) {
            return null;
        }
        return url.substring(url.lastIndexOf("/") + 1);
    }

    /** Lazily initialize the MDM (Mobile Device Management) query parameters. */
    private String getMdmQuery() {
        // Built once, so later changes to managed configuration are not picked up by this router.
        if (mdmQuery == null) {
            mdmQuery = buildMdmQuery();
        }
        return mdmQuery;
    }

    /**
     * Returns the base URL with the redirect path appended.
     */
    private String getHomeUrl() {
        return baseUrl + redirectUrl;
    }

    /**
     * Check if the URL contains the mobileAppForceOpenInBrowser tag,
     * indicating it should be opened in an external browser.
     */
    public static boolean isForceOpenInBrowser(String url) {
        // Matches the tag anywhere in the URL text, including path, query and fragment. A
        // malformed URL never matches.
        return urlContains(parseUrl(url), "mobileAppForceOpenInBrowser");
    }

    /**
     * Check if the URL contains the mobileAppForceOpenInternally tag,
     * indicating it should be opened inside the in-app WebView.
     */
    public static boolean isForceOpenInternally(String url) {
        return urlContains(parseUrl(url), "mobileAppForceOpenInternally");
    }

    /**
     * Check if the URL is a payment-related URL that should be opened internally.
     */
    public static boolean isPaymentUrl(String url) {
        URL parsedUrl = parseUrl(url);
        // True for the tag anywhere in the URL, or for an exact match with the fixed checkout
        // host; subdomains of it do not match.
        return urlContains(parsedUrl, "mobileAppForceOpenInternallyPayment")
                || (parsedUrl != null && parsedUrl.getHost().equals("checkoutshopper-live.adyen.com"));
    }

    /**
     * Check if the URL contains the mobileAppForceOpenInternallySso tag,
     * indicating it is part of an SSO flow.
     */
    public static boolean isForceOpenInternallySso(String url) {
        return urlContains(parseUrl(url), "mobileAppForceOpenInternallySso");
    }

    /**
     * Check if the URL's extension maps to no known MIME type or to an HTML type.
     */
    public static boolean isDownloadable(String url) {
        // Unrecognised extensions count as true, as do HTML ones. A URL ending in .pdf maps to a
        // known non-HTML type and returns false.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mimeType == null
                || mimeType.startsWith("text/html")
                || mimeType.startsWith("text/xhtml");
    }

    /**
     * Check if the URL is an HTTP or HTTPS URL.
     */
    public static boolean isHttpUrl(String url) {
        return url != null && url.startsWith("http");
    }

    /**
     * Check if the URL indicates a SAML IdP-initiated SSO flow.
     */
    public static boolean isSamlIdpInitiated(String url) {
        return url != null && url.contains("saml2SsoTag/idpInitiated");
    }

    /**
     * Parse a URL string into a java.net.URL object, or null if it is malformed.
     */
    private static URL parseUrl(String url) {
        URL result = null;
        try {
            result = new URL(url);
        } catch (MalformedURLException e) {
            // Malformed input is logged and gives null, which every caller treats as no match.
            Log.w(TAG, "Error transforming url " + url, e);
        }
        return result;
    }

    /**
     * Check if a URL contains a specific substring.
     */
    private static boolean urlContains(URL url, String value) {
        return url != null && url.toString().contains(value);
    }

    /**
     * Build the MDM (Mobile Device Management) query parameters.
     * Uses RestrictionsManager to read managed configurations.
     */
    private String buildMdmQuery() {
        StringBuilder result = new StringBuilder();
        final RestrictionsManager restrictionsManager =
                context.getSystemService(RestrictionsManager.class);

        // No RestrictionsManager or no restrictions bundle gives an empty string, so nothing is
        // appended.
        if (restrictionsManager == null || restrictionsManager.getApplicationRestrictions() == null) {
            return result.toString();
        }

        BaseBundle appRestrictions = restrictionsManager.getApplicationRestrictions();

        // Each of fps1 to fps5 is appended only when set, e.g. fps1=A and fps3=C give
        // &mdmFps1=A&mdmFps3=C.
        if (appRestrictions.getString("fps1") != null) {
            result.append("&mdmFps1=");
            result.append(appRestrictions.getString("fps1"));
        }

        if (appRestrictions.getString("fps2") != null) {
            result.append("&mdmFps2=");
            result.append(appRestrictions.getString("fps2"));
        }

        if (appRestrictions.getString("fps3") != null) {
            result.append("&mdmFps3=");
            result.append(appRestrictions.getString("fps3"));
        }

        if (appRestrictions.getString("fps4") != null) {
            result.append("&mdmFps4=");
            result.append(appRestrictions.getString("fps4"));
        }

        if (appRestrictions.getString("fps5") != null) {
            result.append("&mdmFps5=");
            result.append(appRestrictions.getString("fps5"));
        }

        return result.toString();
    }

    /**
     * Append the version query and MDM query parameters to a URL.
     * Handles both URLs with and without existing query parameters.
     */
    public String appendQueryParams(String url) {
        return new StringBuilder(url)
                .append(url.contains("?") ? '&' : '?')
                .append(versionQuery)
                .append(getMdmQuery())
                .toString();
    }

    /**
     * Get the home URL with the query parameters appended.
     */
    public String getHomeUrlWithQuery() {
        return appendQueryParams(getHomeUrl());
    }

    /**
     * Initialize the router: build the version query and insert the client id
     * into the redirect URL.
     */
    public void initialize() {
        buildVersionQuery();
        // redirectUrl is a format pattern filled with clientId; getHomeUrl depends on this having
        // run.
        redirectUrl = String.format(redirectUrl, clientId);
    }

    /**
     * Check if an SSO flow has been handled for the current session.
     */
    public boolean isSsoHandled() {
        return ssoHandled;
    }

    /**
     * Check if the URL starts with the base URL.
     */
    public boolean isBaseUrl(String url) {
        return url != null && url.startsWith(baseUrl);
    }

    /**
     * Determine if a URL should open internally (in the in-app WebView)
     * rather than in an external browser.
     *
     * <p>A URL is opened internally if it meets ALL of:
     * <ol>
     *   <li>It is on the base URL domain, OR forced internal, OR a trusted host, OR an SSO flow was handled, OR a payment URL</li>
     *   <li>It is not forced to browser</li>
     *   <li>It is not SAML IdP-initiated</li>
     * </ol>
     */
    public boolean shouldOpenInternally(String url) {
        // Once an SSO flow is handled, every URL opens internally unless it has the browser tag or
        // is SAML IdP-initiated.
        return (isBaseUrl(url) || isForceOpenInternally(url)
                || isTrustedHost(url) || isSsoHandled() || isPaymentUrl(url))
                && !isForceOpenInBrowser(url)
                && !isSamlIdpInitiated(url);
    }

    /**
     * Check if the URL contains the logonAction=sendPassword parameter.
     */
    public boolean isPasswordSendUrl(String url) {
        // Throws NullPointerException for null, unlike the other checks here.
        return url.contains("logonAction=sendPassword");
    }

    /**
     * Check if the URL is a public-facing site URL under the base URL.
     */
    public boolean isPublicSiteUrl(String url) {
        return url != null && (url.startsWith(baseUrl + "/p/")
                || url.startsWith(baseUrl + "/wspr/e/r/publicSite/view/")
                || url.startsWith(baseUrl + "/e/r/publicSite/view/")
                || url.startsWith(baseUrl + "/public/publicSite/view/"));
    }

    /**
     * Check if the host of the URL is in the trusted hosts list.
     */
    public boolean isTrustedHost(String url) {
        URL parsedUrl = parseUrl(url);
        // Exact, case-sensitive comparison with hosts stored as getHost returned them.
        return parsedUrl != null && parsedUrl.getHost() != null
                ? trustedHosts.contains(parsedUrl.getHost()) : false;
    }

    /**
     * Check if the URL points to the welcome page.
     */
    public boolean isWelcomePage(String url) {
        // Requires the base URL prefix; the welcome markers may appear anywhere after it.
        return isBaseUrl(url) && (url.contains("/user/welcomeCustomer/")
                || url.contains("/user/beforeWelcome/")
                || url.contains("/user/userApp/view?module=welcome"));
    }

    /**
     * Register an SSO (Single Sign-On) URL if it contains the SSO flag.
     * Adds its host to the trusted hosts list and marks SSO as handled.
     */
    public void registerSsoUrl(String url) {
        // SSO is marked handled even when the host cannot be parsed and nothing is added.
        if (isForceOpenInternallySso(url)) {
            URL parsedUrl = parseUrl(url);
            if (parsedUrl != null && parsedUrl.getHost() != null) {
                trustedHosts.add(parsedUrl.getHost());
            }
            ssoHandled = true;
        }
    }

    /**
     * Record whether an SSO flow has been handled.
     */
    public void setSsoHandled(boolean handled) {
        ssoHandled = handled;
    }
}
