/*
 * Tests ExternalBrowserActivity together with the link client it installs. MainActivity sends a
 * link outside the portal to this browser, and a portal link followed there comes back as the
 * "url" result, which MainActivity loads only if it is under the base URL. mailto, BankID and
 * Swish links are handed to other apps, or produce the not-installed dialog when no app answers.
 */
package com.evterix.mobileapp.template;

import static com.evterix.mobileapp.template.MainActivityTest.BASE;
import static com.evterix.mobileapp.template.MainActivityTest.latestDialog;
import static com.evterix.mobileapp.template.MainActivityTest.loadedUrl;
import static com.evterix.mobileapp.template.MainActivityTest.startHome;
import static com.evterix.mobileapp.template.MainActivityTest.text;
import static com.evterix.mobileapp.template.MainActivityTest.web;
import static com.evterix.mobileapp.template.RoutingTest.checkActivities;
import static com.evterix.mobileapp.template.RoutingTest.install;
import static com.evterix.mobileapp.template.RoutingTest.request;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExternalBrowserActivityTest {

  /**
   * A host outside the portal, so MainActivity hands this URL to the external browser.
   */
  static final String SHOP = "https://shop.example.org/item";

  static ExternalBrowserActivity open(String url) {
    // setup runs the activity through resume, so onCreate has already loaded the URL from the
    // extra.
    return Robolectric.buildActivity(ExternalBrowserActivity.class,
        new Intent().putExtra("url", url)).setup().get();
  }

  static WebView webView(ExternalBrowserActivity browser) {
    return browser.findViewById(R.id.externalWebView);
  }

  @Test
  public void linkBackToThePortalIsHandedToMainActivityWhichLoadsIt() {
    MainActivity main = startHome();
    web(main).getWebViewClient().shouldOverrideUrlLoading(main.getWebView(), request(SHOP));
    // The intent MainActivity started; its "url" extra opens the browser and it is later used to
    // send the result back.
    Intent started = shadowOf(main).getNextStartedActivity();

    ExternalBrowserActivity browser = open(started.getStringExtra("url"));
    WebView view = webView(browser);
    assertEquals(SHOP, shadowOf(view).getLastLoadedUrl());
    WebViewClient client = shadowOf(view).getWebViewClient();
    // Finishing a page copies the WebView's title into the activity's title.
    client.onPageFinished(view, SHOP);
    assertEquals(view.getTitle(), browser.getTitle());
    // Links on the same outside site return false, so the WebView loads them itself.
    assertFalse(client.shouldOverrideUrlLoading(view, "https://shop.example.org/pay"));
    assertFalse(browser.isFinishing());
    // A portal link also returns false, but the browser finishes with RESULT_OK and the link in
    // its result.
    assertFalse(client.shouldOverrideUrlLoading(view, BASE + "/order/1"));
    assertTrue(browser.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());

    shadowOf(main).receiveResult(started, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
    assertEquals(BASE + "/order/1", loadedUrl(main));
    shadowOf(main).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("url", SHOP));
    // A returned URL outside the portal is ignored, and the last loaded page stays.
    assertEquals("only a portal URL is loaded", BASE + "/order/1", loadedUrl(main));
  }

  @Test
  public void mailBankIdAndSwishLinksLeaveTheBrowserOrSayTheAppIsMissing() throws Exception {
    ExternalBrowserActivity browser = open(SHOP);
    WebView view = webView(browser);
    WebViewClient client = shadowOf(view).getWebViewClient();

    // The address before '?' becomes EXTRA_EMAIL on an ACTION_SEND intent, and the WebView is
    // reloaded once. A bare "mailto:" still starts ACTION_SEND.
    assertTrue(client.shouldOverrideUrlLoading(view, "mailto:shop@example.org?subject=Order"));
    Intent mail = shadowOf(browser).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, mail.getAction());
    assertArrayEquals(new String[]{"shop@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    assertEquals(1, shadowOf(view).getReloadInvocations());
    assertTrue(client.shouldOverrideUrlLoading(view, "mailto:"));
    assertEquals(Intent.ACTION_SEND, shadowOf(browser).getNextStartedActivity().getAction());

    checkActivities();
    // With no app for the bankid scheme, the link is still consumed and the not-installed dialog
    // is shown. Swish links behave the same way.
    assertTrue(client.shouldOverrideUrlLoading(view, "bankid:///?autostarttoken=t"));
    assertEquals("The app is not installed.", text(latestDialog(), android.R.id.message));
    latestDialog().dismiss();
    assertTrue(client.shouldOverrideUrlLoading(view, "swish://paymentrequest?token=abc"));
    assertEquals("The app is not installed.", text(latestDialog(), android.R.id.message));

    // Once apps for both schemes are installed, each link is sent to that app's package.
    install("com.bankid.bus", Intent.ACTION_VIEW, "bankid");
    install("se.bankgirot.swish", Intent.ACTION_VIEW, "swish");
    assertTrue(client.shouldOverrideUrlLoading(view, "bankid:///?autostarttoken=t"));
    assertEquals("com.bankid.bus", shadowOf(browser).getNextStartedActivity().getPackage());
    assertTrue(client.shouldOverrideUrlLoading(view, "swish://paymentrequest?token=abc"));
    Intent swish = shadowOf(browser).getNextStartedActivity();
    assertEquals("se.bankgirot.swish", swish.getPackage());
    // The app's own scheme is added as the callbackurl parameter of the Swish link.
    assertEquals("exampleportal://", swish.getData().getQueryParameter("callbackurl"));
  }
}
