/*
 * Drives the main web client's link routing the way the WebView would for a user tap, then checks
 * where each link went. Each test first gets a started app and its client from the shared test
 * helpers, then feeds URLs through tap. It reads the result from two places: the client's return
 * value (false means the WebView loads the link itself) and the queue of activities Robolectric
 * recorded as started. install and checkActivities shape the package manager, so the same link can
 * be tried both with and without an app that handles it.
 */
package com.evterix.mobileapp.template;

import static com.evterix.mobileapp.template.MainActivityTest.BASE;
import static com.evterix.mobileapp.template.MainActivityTest.HOME;
import static com.evterix.mobileapp.template.MainActivityTest.QUERY;
import static com.evterix.mobileapp.template.MainActivityTest.click;
import static com.evterix.mobileapp.template.MainActivityTest.latestDialog;
import static com.evterix.mobileapp.template.MainActivityTest.loadedUrl;
import static com.evterix.mobileapp.template.MainActivityTest.startHome;
import static com.evterix.mobileapp.template.MainActivityTest.text;
import static com.evterix.mobileapp.template.MainActivityTest.web;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MainWebViewClient.shouldOverrideUrlLoading, as the WebView calls it for a link the user taps. */
@RunWith(RobolectricTestRunner.class)
public class RoutingTest {

  MainActivity activity;
  WebViewClient client;

  @Before
  public void startApp() {
    activity = startHome();
    client = web(activity).getWebViewClient();
    // Drains the activity that app start-up recorded, so that getNextStartedActivity in a test
    // returns only what a tap started.
    shadowOf(activity).getNextStartedActivity();
  }

  /**
   * Builds a main-frame, user-gesture GET with no headers, the shape of a plain link tap.
   */
  static WebResourceRequest request(String url) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  /**
   * Returns true when the client took the link away from the WebView, false when the WebView
   * should load it.
   */
  boolean tap(String url) {
    return client.shouldOverrideUrlLoading(activity.getWebView(), request(url));
  }

  /** Makes an app with this package answer the action for the scheme; checks started intents. */
  static void install(String pkg, String action, String scheme) throws Exception {
    IntentFilter filter = new IntentFilter(action);
    filter.addDataScheme(scheme);
    install(pkg, filter);
  }

  static void install(String pkg, IntentFilter filter) throws Exception {
    ComponentName component = new ComponentName(pkg, pkg + ".Main");
    // Implicit intents resolve only to activities whose filter has the default category; without
    // this line, the fake app would never be matched.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
  }

  /**
   * With this on, Robolectric throws ActivityNotFoundException when nothing resolves an intent, so
   * the app's no-handler path runs instead of a silent start.
   */
  static void checkActivities() {
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
  }

  @Test
  public void httpsLinksStayInsideOrOpenABrowser() {
    assertFalse(tap(BASE + "/page"));
    // A link under BASE stays in the WebView, and nothing is started.
    assertNull(shadowOf(activity).getNextStartedActivity());

    assertTrue(tap("https://shop.example.org/item"));
    Intent inApp = shadowOf(activity).getNextStartedActivity();
    assertEquals(ExternalBrowserActivity.class.getName(), inApp.getComponent().getClassName());
    assertEquals("https://shop.example.org/item", inApp.getStringExtra("url"));

    // The marker fragment sends the link to the system's ACTION_VIEW with the fragment removed,
    // even on the app's own host.
    assertTrue(tap(BASE + "/doc#mobileAppForceOpenInBrowser"));
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(BASE + "/doc", view.getDataString());

    assertTrue("plain http is swallowed", tap("http://portal.example.com/page"));
    assertNull(shadowOf(activity).getNextStartedActivity());
    // The WebView is still on the start URL, so the swallowed link was not loaded either.
    assertEquals(HOME + "&" + QUERY, loadedUrl(activity));
  }

  @Test
  public void ssoTaggedHostsBecomeTrustedButSamlIdpInitiatedLinksNeverStayInside() {
    assertTrue(tap("https://idp.example.org/login"));
    // Discards the external-browser intent from the first tap, before the host gets trusted.
    shadowOf(activity).getNextStartedActivity();
    // A page start whose URL carries the SSO marker fragment makes its host count as internal for
    // later taps.
    client.onPageStarted(activity.getWebView(), "https://idp.example.org/start#mobileAppForceOpenInternallySso", null);
    assertFalse(tap("https://idp.example.org/login"));
    assertTrue(tap(BASE + "/saml2SsoTag/idpInitiated"));
    assertEquals(BASE + "/saml2SsoTag/idpInitiated",
        shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
  }

  @Test
  public void mailAndPhoneLinksGoToTheirApps() throws Exception {
    assertTrue(tap("mailto:hr@example.org?subject=Leave"));
    Intent mail = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, mail.getAction());
    assertArrayEquals(new String[]{"hr@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    // An empty mailto still yields ACTION_SEND, just with no recipient to check.
    assertTrue(tap("mailto:"));
    assertEquals(Intent.ACTION_SEND, shadowOf(activity).getNextStartedActivity().getAction());

    assertTrue(tap("tel:+46123"));
    // Without checkActivities, Robolectric would record any start, so a null here means the client
    // itself declined to start a dial intent when no dialer resolved.
    assertNull("no dialer, no call", shadowOf(activity).getNextStartedActivity());
    install("com.example.dialer", Intent.ACTION_DIAL, "tel");
    assertTrue(tap("tel:+46123"));
    Intent dial = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_DIAL, dial.getAction());
    assertEquals("tel:+46123", dial.getDataString());
  }

  void dialogSaysAndItsOkLoadsHome(String message) {
    assertEquals(message, text(latestDialog(), android.R.id.message));
    // Moves the WebView away first, so the next assertion proves that pressing OK loaded home, not
    // that the page never changed.
    activity.getWebView().loadUrl("about:blank");
    click(latestDialog(), Dialog.BUTTON_POSITIVE);
    assertEquals(HOME + "&" + QUERY, loadedUrl(activity));
  }

  @Test
  public void bankIdLinkOpensTheBankIdAppOrThePageNotFoundDialog() throws Exception {
    checkActivities();
    assertTrue(tap("bankid:///?autostarttoken=t1"));
    dialogSaysAndItsOkLoadsHome("The page could not be found.");

    install("com.bankid.bus", Intent.ACTION_VIEW, "bankid");
    assertTrue(tap("bankid:///?autostarttoken=t1"));
    Intent bankId = shadowOf(activity).getNextStartedActivity();
    // The intent targets the BankID package explicitly, not whatever app claims the scheme.
    assertEquals("com.bankid.bus", bankId.getPackage());
    assertEquals("bankid:///?autostarttoken=t1", bankId.getDataString());
  }

  @Test
  public void swishLinkOpensSwishWithTheAppCallbackOrTheUpdateDialog() throws Exception {
    checkActivities();
    assertTrue(tap("swish://paymentrequest?token=abc&other=1"));
    dialogSaysAndItsOkLoadsHome("The Swish app is missing or needs an update.");

    install("se.bankgirot.swish", Intent.ACTION_VIEW, "swish");
    assertTrue(tap("swish://paymentrequest?token=abc&other=1"));
    Intent swish = shadowOf(activity).getNextStartedActivity();
    assertEquals("se.bankgirot.swish", swish.getPackage());
    assertEquals("paymentrequest", swish.getData().getAuthority());
    // The rebuilt Swish URI adds the app's callback and keeps token, while the other query
    // parameter is dropped.
    assertEquals("exampleportal://", swish.getData().getQueryParameter("callbackurl"));
    assertEquals("abc", swish.getData().getQueryParameter("token"));
    assertNull(swish.getData().getQueryParameter("other"));
  }

  @Test
  public void otherSchemesGoToTheAppThatTakesThemOrTheUnsupportedSchemeDialog() throws Exception {
    checkActivities();
    assertTrue(tap("market://details?id=x"));
    assertTrue(latestDialog().isShowing());
    // Here an unknown scheme gets only a dialog, with no fallback intent started.
    assertNull(shadowOf(activity).getNextStartedActivity());

    install("com.example.store", Intent.ACTION_VIEW, "market");
    assertTrue(tap("market://details?id=x"));
    assertEquals("market://details?id=x", shadowOf(activity).getNextStartedActivity().getDataString());
  }
}
