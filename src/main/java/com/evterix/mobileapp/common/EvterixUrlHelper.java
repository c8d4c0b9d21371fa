/*
 * Classifies URLs the app sees and adds app details to outgoing ones. Instance state comes from
 * injected resources and the context. init must run once before use, because it builds the version
 * query string and fills the site identifier into the public site path. Static checks on a URL's
 * shape, its path or fragment markers and its host feed isOpenUrlInternally, which also looks at
 * hosts recorded through registerSsoHostIfApplicable. Managed-configuration values are read once
 * and cached for every later decorated URL.
 */
package com.evterix.mobileapp.common;

import android.content.Context;
import android.content.RestrictionsManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.evterix.mobileapp.template.R;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import roboguice.inject.InjectResource;

@Singleton
public class EvterixUrlHelper {

    /**
     * Matches only https URLs whose host starts with www, demo, or pc followed by any text, on one
     * fixed domain under a lowercase top-level label or co.uk, with a path under /fps/; matches()
     * requires the whole string to fit.
     */
    private static final Pattern fpsUrlPattern = Pattern.compile("^https://(www|demo|pc.*)\\.benify\\.([a-z]+|co\\.uk)/fps/.*");

    private static final String FORCE_OPEN_IN_BROWSER_PATTTERN = "mobileAppForceOpenInBrowser";

    private static final String FORCE_OPEN_INTERNALLY = "mobileAppForceOpenInternally";

    /**
     * Starts with the text of FORCE_OPEN_INTERNALLY, so any URL carrying this marker also passes
     * isForceOpenInternally.
     */
    private static final String FORCE_OPEN_INTERNALLY_SSO = "mobileAppForceOpenInternallySso";
    /**
     * Compared against a dot-prefixed host in isBankIdServiceProviderUrl, so the domain itself and
     * its subdomains both match.
     */
    private static final String BANKID_PROVIDER_DOMAIN = "funktionstjanster.se";

    @InjectResource(R.string.fps_base_url)
    private String fpsBaseUrl;

    @InjectResource(R.string.public_site_path)
    private String publicSitePath;

    @InjectResource(R.string.public_site_identifier)
    private String publicSiteIdentifier;

    @Inject
    private Context context;

    /**
     * Built once by init; withAppVersionParameters inserts it as it is, so init must have run
     * first.
     */
    private String appVersionParameters;

    /**
     * Null until first read; after that it holds the cached managed-configuration query fragment,
     * which may be empty.
     */
    private String mdmParameters;

    private static final String LOG_TAG = EvterixUrlHelper.class.getSimpleName();

    /**
     * Hosts of URLs that carried the SSO marker; duplicates are kept and nothing removes entries,
     * so a host stays internal for this helper's lifetime.
     */
    private final List<String> ssoHosts = new ArrayList<String>();

    /**
     * Default constructor for roboguice
     */
    public EvterixUrlHelper() {
    }

    /**
     * Creates the helper with its dependencies given directly instead of injected.
     */
    public EvterixUrlHelper(Context context, String fpsBaseUrl, String publicSitePath, String publicSiteIdentifier) {
        // Bypasses injection, but init must still be called so the version string is built and the
        // path is formatted.
        this.context = context;
        this.fpsBaseUrl = fpsBaseUrl;
        this.publicSitePath = publicSitePath;
        this.publicSiteIdentifier = publicSiteIdentifier;
    }

    public String getPublicLogonPageUrlWithAppVersionParameters() {
        return withAppVersionParameters(getPublicLogonPageUrl());
    }

    public String withAppVersionParameters(String url) {
        char appversionsCharSepatator = (url.contains("?") ? '&' : '?');
        return new StringBuilder(url).append(appversionsCharSepatator).append(appVersionParameters).append(getMdmParameters())
                .toString();
    }

    private void buildAppVersionParametersString() {
        // If the package lookup fails, the version is left empty instead of aborting, giving
        // mobileAppVersion=app_android_ with nothing after it.
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ex) {
        }
        // Language and region come from the default locale at the moment init runs, so a later
        // locale change is not reflected in this string.
        appVersionParameters = new StringBuilder().append("mobileAppVersion=app_android_")
                .append(packageInfo != null ? packageInfo.versionName : "").append("&publicSiteIdentifier=")
                .append(publicSiteIdentifier).append("&language=").append(Locale.getDefault().getLanguage())
                .append("&region=").append(Locale.getDefault().getCountry()).toString();
    }

    private String getMdmParameters() {
        // Resolution happens on first use only; an empty result is cached too because it is
        // non-null, so later restriction changes in the same process are not seen.
        if (mdmParameters == null) {
            mdmParameters = resolveMdmParameters();
        }
        return mdmParameters;
    }

    private String resolveMdmParameters() {
        StringBuilder builderMdmParameters = new StringBuilder();
        // Managed app restrictions are read only on API 23 and above; older versions get no extra
        // parameters.
        if (Build.VERSION.SDK_INT >= 23) {
            RestrictionsManager restrictionsManager = context.getSystemService(RestrictionsManager.class);
            if (restrictionsManager == null || restrictionsManager.getApplicationRestrictions() == null) {
                return builderMdmParameters.toString();
            }
            final Bundle bundle = restrictionsManager.getApplicationRestrictions();
            // Each present key from fps1 to fps5 adds an mdmFpsN pair in key order and absent keys
            // are skipped, so with only fps2 set the result is &mdmFps2=value.
            if (bundle.getString("fps1") != null) {
                builderMdmParameters.append("&mdmFps1=");
                builderMdmParameters.append(bundle.getString("fps1"));
            }
            if (bundle.getString("fps2") != null) {
                builderMdmParameters.append("&mdmFps2=");
                builderMdmParameters.append(bundle.getString("fps2"));
            }
            if (bundle.getString("fps3") != null) {
                builderMdmParameters.append("&mdmFps3=");
                builderMdmParameters.append(bundle.getString("fps3"));
            }
            if (bundle.getString("fps4") != null) {
                builderMdmParameters.append("&mdmFps4=");
                builderMdmParameters.append(bundle.getString("fps4"));
            }
            if (bundle.getString("fps5") != null) {
                builderMdmParameters.append("&mdmFps5=");
                builderMdmParameters.append(bundle.getString("fps5"));
            }
        }
        return builderMdmParameters.toString();
    }

    /**
     * Return true if given link points to the public site system chooser page.
     */
    public boolean isPublicSiteSystemChooserUrl(String url) {
        // Relies on init having put the identifier into publicSitePath; the second prefix is a
        // fixed view path under the same base URL.
        return url.startsWith(fpsBaseUrl + publicSitePath) || url.startsWith(fpsBaseUrl +
                "/wspr/e/r/publicSite/view/");
    }

    public boolean isPublicSiteUrl(String url) {
        return url.startsWith(fpsBaseUrl + "/p/");
    }

    public boolean isPublicSiteRequestNewPasswordUrl(String url) {
        // Plain substring test, so the marker counts anywhere in the URL.
        return url.contains("logonAction=sendPassword");
    }

    public static boolean isHttpOrHttpsUrl(String url) {
        return url != null && url.startsWith("http");
    }

    public static boolean isEvterixUrl(String link) {
        // Pattern.matcher throws on null, so callers must pass a non-null link.
        return fpsUrlPattern.matcher(link).matches();
    }

    public static boolean isForceOpenInBrowser(String url) {
        URL urlSafe = EvterixUrlHelper.toUrlSafe(url);
        return isUrlRefOrPathMatchesStringPattern(urlSafe, FORCE_OPEN_IN_BROWSER_PATTTERN);
    }

    public static boolean isForceOpenInternally(String url) {
        URL urlSafe = EvterixUrlHelper.toUrlSafe(url);
        return isUrlRefOrPathMatchesStringPattern(urlSafe, FORCE_OPEN_INTERNALLY);
    }

    public static boolean isForceOpenInternallySso(String url) {
        URL urlSafe = EvterixUrlHelper.toUrlSafe(url);
        return isUrlRefOrPathMatchesStringPattern(urlSafe, FORCE_OPEN_INTERNALLY_SSO);
    }

    private static boolean isUrlRefOrPathMatchesStringPattern(URL url, String pattern) {
        return url != null && ((url.getRef() != null && url.getRef().contains(pattern)) ||
                (url.getPath() != null && url.getPath().contains(pattern)));

    }

    private String getPublicLogonPageUrl() {
        return fpsBaseUrl + publicSitePath;
    }

    /**
     * Turns a parse failure into null plus a warning log, so callers treat bad input as not
     * matching instead of handling the exception.
     */
    private static URL toUrlSafe(String url) {
        URL urlSafe = null;
        try {
            urlSafe = new URL(url);
        } catch (MalformedURLException e) {
            Log.w(LOG_TAG, "Error transforming url " + url, e);
        }
        return urlSafe;
    }

    public static String cleanupJsessionidFromUrl(String url) {
        // Strips a session id only when it ends the string and has at least one letter or digit,
        // so /a/doc.pdf;jsessionid=AB12 becomes /a/doc.pdf; a trailing query or fragment leaves it
        // in place.
        return url.replaceFirst(";jsessionid=[A-Za-z0-9]{1,}$", "");
    }

    public static boolean isHtmlUrl(String url) {
        // The session suffix is removed first so it is not read as part of the extension.
        final String extension = MimeTypeMap.getFileExtensionFromUrl(cleanupJsessionidFromUrl(url));
        final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // An unknown type counts as HTML, so URLs without a recognised extension are treated as
        // pages.
        return mimeType == null ||
            mimeType.startsWith("text/html") ||
            mimeType.startsWith("text/xhtml");
    }

    public static String getFilenameFromUrl(String urlString) {
        if ((urlString != null) && (! urlString.isEmpty())) {
            final String cleanUrl = cleanupJsessionidFromUrl(urlString);
            if (cleanUrl.lastIndexOf('/') != -1) {
                if (!cleanUrl.endsWith("/")) {
                    return cleanUrl.substring(cleanUrl.lastIndexOf("/") + 1);
                }
            }
        }
        return null;
    }

    public void init() {
        buildAppVersionParametersString();
        // Until this line the field is a format pattern; afterwards it holds the finished path
        // used by getPublicLogonPageUrl and isPublicSiteSystemChooserUrl.
        publicSitePath = String.format(publicSitePath, publicSiteIdentifier);
    }

    public static boolean isWelcomePage(String url) {
        // Requires the full site pattern first, so welcome paths on other hosts do not count.
        return isEvterixUrl(url) &&
                (url.contains("welcome/r/view") || url.contains("welcome/r/beforeWelcome"));
    }

    public static boolean isBankIdServiceProviderUrl(String link) {
        URL urlSafe = EvterixUrlHelper.toUrlSafe(link);
        // Putting a dot in front of both sides makes the domain itself and its subdomains match,
        // while a host that merely ends with the same letters without a dot boundary does not.
        return urlSafe != null && ("." + urlSafe.getHost()).endsWith("." + BANKID_PROVIDER_DOMAIN);
    }

    public static boolean isBankIdUrl(String link) {
        return link != null && link.toLowerCase().startsWith("bankid://");
    }

    public boolean isOpenUrlInternally(String url) {
        // Any of the four internal reasons opens the link in the app, but the browser marker
        // overrides all of them.
        return (EvterixUrlHelper.isEvterixUrl(url)
                || EvterixUrlHelper.isBankIdServiceProviderUrl(url)
                || EvterixUrlHelper.isForceOpenInternally(url)
                || isSsoHost(url))
                && !EvterixUrlHelper.isForceOpenInBrowser(url);
    }

    public void registerSsoHostIfApplicable(String url) {
        // Only URLs carrying the SSO marker register; malformed URLs or URLs without a host are
        // ignored.
        if (!isForceOpenInternallySso(url)) {
            return;
        }
        URL urlSafe = EvterixUrlHelper.toUrlSafe(url);
        if (urlSafe == null || urlSafe.getHost() == null) {
            return;
        }
        // Each call appends, so repeated visits store the same host again.
        ssoHosts.add(urlSafe.getHost());
    }

    public boolean isSsoHost(String url) {
        URL urlSafe = EvterixUrlHelper.toUrlSafe(url);
        if (urlSafe == null || urlSafe.getHost() == null) {
            return false;
        }
        // Exact host comparison, so subdomains of a registered host are not included.
        return ssoHosts.contains(urlSafe.getHost());
    }

}
