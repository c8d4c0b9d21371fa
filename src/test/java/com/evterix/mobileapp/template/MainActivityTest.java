/*
 * Tests MainActivity and provides static helpers that the other test classes share. start and
 * startHome build and set up the activity, web and loadedUrl read its shadow WebView, and idle
 * advances the main looper. finishPage plays the end of a page load, and latestDialog, click and
 * text drive alert dialogs. The tests cover the start URL and its query, the splash, loading and
 * error views, push tokens and messages, deep links, back navigation, the saved language, and what
 * pause and crashes delete.
 */
package com.evterix.mobileapp.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.robolectric.RuntimeEnvironment;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * Every portal URL the activity loads gets QUERY appended: with "&" when the URL already has a
   * query and with "?" otherwise, as in "/news?" and "/a?x=1&".
   */
  static final String BASE = "https://portal.example.com";
  static final String HOME = BASE + "/login/mobile?clientId=example-mobile";
  /**
   * The language is the test JVM's default locale, read once when the class loads.
   */
  static final String QUERY = "mobileAppVersion=app_android_6.0&language=" + Locale.getDefault().getLanguage();

  static ActivityController<MainActivity> start(Intent intent) {
    // setup runs create, start, postCreate, resume and visible.
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  static MainActivity startHome() {
    return start(new Intent(Intent.ACTION_MAIN)).get();
  }

  static ShadowWebView web(MainActivity activity) {
    return shadowOf(activity.getWebView());
  }

  static String loadedUrl(MainActivity activity) {
    return web(activity).getLastLoadedUrl();
  }

  static void idle(long millis) {
    // Advances the looper's clock by millis and runs every task that is due by then, so idle(0)
    // runs only what is already due.
    ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
  }

  /** Plays the web engine: the page last asked for finishes loading. */
  static void finishPage(MainActivity activity) {
    WebView webView = activity.getWebView();
    // Finishes the last URL the shadow recorded, which is not always the one the activity loaded
    // first.
    web(activity).getWebViewClient().onPageFinished(webView, loadedUrl(activity));
    idle(0);
  }

  static AlertDialog latestDialog() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    // Fails unless the newest dialog is still showing, then casts it to the androidx AlertDialog
    // that the activity builds.
    assertTrue(dialog.isShowing());
    return (AlertDialog) dialog;
  }

  static void click(AlertDialog dialog, int which) {
    dialog.getButton(which).performClick();
    idle(0);
  }

  static String text(Dialog dialog, int id) {
    return ((TextView) dialog.findViewById(id)).getText().toString();
  }

  @Test
  public void startLoadsTheHomeUrl() {
    assertEquals(HOME + "&" + QUERY, loadedUrl(startHome()));
  }

  @Test
  public void startAddsEachManagedRestrictionThatIsSet() {
    Bundle restrictions = new Bundle();
    restrictions.putString("fps1", "A");
    restrictions.putString("fps3", "C");
    Context context = RuntimeEnvironment.getApplication();
    shadowOf(context.getSystemService(RestrictionsManager.class)).setApplicationRestrictions(restrictions);
    // Each set restriction fpsN is appended as mdmFpsN after QUERY, in order. fps2 is unset and so
    // is left out.
    assertEquals(HOME + "&" + QUERY + "&mdmFps1=A&mdmFps3=C", loadedUrl(startHome()));
  }

  @Test
  public void splashEndsAndPageFinishRemovesSplashAndLoadingViews() {
    MainActivity activity = startHome();
    assertNotNull(activity.findViewById(R.id.pulse_icons_container));
    // After 2000 ms of looper time the pulsing icons are gone, but the splash view stays until the
    // first page finishes.
    idle(2000);
    assertNull(activity.findViewById(R.id.pulse_icons_container));
    assertNotNull(activity.findViewById(R.id.view_splash_main));
    finishPage(activity);
    assertNull(activity.findViewById(R.id.view_splash_main));
    assertNull(activity.findViewById(R.id.loadingProgress));
  }

  @Test
  public void loadErrorShowsRetryWhichReloadsTheFailedPage() {
    MainActivity activity = startHome();
    idle(2000);
    // Error code -2 comes with the failing URL. Retry disables itself on click, and the same URL
    // is reloaded after up to 500 ms.
    web(activity).getWebViewClient().onReceivedError(activity.getWebView(), -2, "offline", BASE + "/page");
    android.view.View retry = activity.findViewById(R.id.button_retry);
    retry.performClick();
    assertFalse(retry.isEnabled());
    idle(500);
    assertEquals(BASE + "/page", loadedUrl(activity));
  }

  @Test
  public void loadErrorDuringSplashWaitsForItAndRetriesANonHttpsPageWithHome() {
    MainActivity activity = startHome();
    web(activity).getWebViewClient().onReceivedError(activity.getWebView(), -2, "offline", "http://portal.example.com/x");
    // While the splash runs, the retry button is not shown. It appears only after the splash ends.
    assertNull(activity.findViewById(R.id.button_retry));
    finishPage(activity);
    assertNotNull("the loading view stays under the error", activity.findViewById(R.id.loadingProgress));
    idle(2000);
    activity.findViewById(R.id.button_retry).performClick();
    idle(500);
    // The failed URL was plain http, so retry loads the home URL instead of that page.
    assertEquals(HOME + "&" + QUERY, loadedUrl(activity));
  }

  @Test
  public void pushTokenIsRegisteredWithThePageOncePerToken() {
    MainActivity activity = startHome();
    // A token that arrives before the page finishes is registered at the next page finish.
    LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("tokenReceiver").putExtra("token", "tok-1"));
    idle(0);
    finishPage(activity);
    assertTrue(web(activity).getLastEvaluatedJavascript()
        .contains("fpsMobileApp.registerPushNotification('tok-1','android','exampleportal','6.0')"));
    // The script's result decides whether the page registered the token. "false" makes the next
    // page finish ask again, and "true" ends the asking for this token.
    web(activity).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    // A marker script. If nothing newer is evaluated at the next finish, the marker stays last.
    activity.getWebView().evaluateJavascript("marker", null);
    finishPage(activity);
    assertTrue("a page without the hook is asked again", web(activity).getLastEvaluatedJavascript().contains("tok-1"));
    web(activity).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    activity.getWebView().evaluateJavascript("marker", null);
    finishPage(activity);
    assertEquals("marker", web(activity).getLastEvaluatedJavascript());
  }

  @Test
  public void fcmTokenIsRegisteredWithThePage() {
    MainActivity activity = startHome();
    finishPage(activity);
    // Whatever token the FirebaseMessaging test double returns is the one passed to the page.
    String token = FirebaseMessaging.getInstance().getToken().getResult();
    assertTrue(web(activity).getLastEvaluatedJavascript().contains("registerPushNotification('" + token + "'"));
  }

  @Test
  public void pushMessageShowsADialogWhoseOpenButtonLoadsThePage() {
    MainActivity activity = startHome();
    LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("pushMessageReceiver")
        .putExtra("title", "News").putExtra("body", "Read it").putExtra("goToPage", BASE + "/news"));
    idle(0);
    AlertDialog dialog = latestDialog();
    assertEquals("Read it", text(dialog, android.R.id.message));
    assertEquals("Open", dialog.getButton(Dialog.BUTTON_POSITIVE).getText().toString());
    click(dialog, Dialog.BUTTON_POSITIVE);
    // The Open button loads goToPage with QUERY added.
    assertEquals(BASE + "/news?" + QUERY, loadedUrl(activity));

    LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("pushMessageReceiver")
        .putExtra("body", "Elsewhere").putExtra("goToPage", "https://other.example.org/"));
    idle(0);
    // about:blank is loaded first, so the assertion shows that the click loaded home. A goToPage
    // outside the portal falls back to the home URL.
    activity.getWebView().loadUrl("about:blank");
    click(latestDialog(), Dialog.BUTTON_POSITIVE);
    assertEquals(HOME + "&" + QUERY, loadedUrl(activity));

    LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("pushMessageReceiver").putExtra("body", "Hi"));
    idle(0);
    dialog = latestDialog();
    // With no goToPage there is only a Dismiss button, and no negative button is shown.
    assertEquals("Dismiss", dialog.getButton(Dialog.BUTTON_POSITIVE).getText().toString());
    assertFalse(dialog.getButton(Dialog.BUTTON_NEGATIVE).isShown());

    // A destroyed screen must show no dialog for a later push.
    MainActivity destroyed = start(new Intent(Intent.ACTION_MAIN)).destroy().get();
    LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("pushMessageReceiver").putExtra("body", "Once"));
    idle(0);
    for (Dialog shown : ShadowDialog.getShownDialogs()) {
      Context owner = shown.getContext();
      while (owner instanceof ContextWrapper && owner != destroyed) owner = ((ContextWrapper) owner).getBaseContext();
      assertNotSame("a destroyed screen shows no dialog", destroyed, owner);
    }
  }

  @Test
  public void pushIntentOpensItsPageAtStartAndWhenRunning() {
    // The push intent action is matched as spelled here. Its goToPage opens both at start and
    // through onNewIntent, and "x=1" already being there makes QUERY join with '&'.
    Intent push = new Intent("com.evterix.mobileapp.messaging.recevivedPush").putExtra("goToPage", BASE + "/a?x=1");
    ActivityController<MainActivity> controller = start(push);
    assertEquals(BASE + "/a?x=1&" + QUERY, loadedUrl(controller.get()));
    controller.newIntent(new Intent("com.evterix.mobileapp.messaging.recevivedPush").putExtra("goToPage", BASE + "/b"));
    assertEquals(BASE + "/b?" + QUERY, loadedUrl(controller.get()));
  }

  @Test
  public void deepLinkOpensABaseUrlAndOtherwiseHomeAtStart() {
    ActivityController<MainActivity> controller = start(new Intent(Intent.ACTION_VIEW, Uri.parse(BASE + "/deep")));
    assertEquals(BASE + "/deep?" + QUERY, loadedUrl(controller.get()));
    // While the app is running, links to other hosts and to the app's own scheme are ignored. At
    // start they fall back to the home URL.
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example.org/x")));
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("exampleportal://portal.example.com")));
    assertEquals("other links and the app's scheme are ignored when running", BASE + "/deep?" + QUERY, loadedUrl(controller.get()));
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(BASE + "/next")));
    assertEquals(BASE + "/next?" + QUERY, loadedUrl(controller.get()));

    assertEquals(HOME + "&" + QUERY,
        loadedUrl(start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example.org/x"))).get()));
    assertEquals(HOME + "&" + QUERY,
        loadedUrl(start(new Intent(Intent.ACTION_VIEW, Uri.parse("exampleportal://" + "portal.example.com/p"))).get()));
  }

  @Test
  public void backExitsOnPublicSiteAsksOnWelcomeAndOtherwiseGoesBack() {
    MainActivity activity = startHome();
    // With back history available, back goes back in the WebView, even on a public page that has a
    // logonAction.
    web(activity).setCanGoBack(true);
    activity.getWebView().loadUrl(BASE + "/dashboard");
    activity.onBackPressed();
    assertEquals(1, web(activity).getGoBackInvocations());
    activity.getWebView().loadUrl(BASE + "/p/example?logonAction=sendPassword");
    activity.onBackPressed();
    assertEquals(2, web(activity).getGoBackInvocations());
    assertFalse(activity.isFinishing());

    activity.getWebView().loadUrl(BASE + "/user/welcomeCustomer/start");
    // On the welcome page back asks first, and confirming finishes the activity and kills the
    // process.
    activity.onBackPressed();
    idle(0);
    AlertDialog dialog = latestDialog();
    assertEquals("Exit the app?", text(dialog, androidx.appcompat.R.id.alertTitle));
    assertFalse(activity.isFinishing());
    click(dialog, Dialog.BUTTON_POSITIVE);
    assertTrue(activity.isFinishing());
    assertTrue(org.robolectric.shadows.ShadowProcess.wasKilled(Process.myPid()));

    MainActivity publicSite = startHome();
    publicSite.getWebView().loadUrl(BASE + "/p/example");
    publicSite.onBackPressed();
    // On a public /p/ page without a logonAction, back finishes the activity.
    assertTrue(publicSite.isFinishing());
  }

  @Test
  public void savedLanguageIsAppliedAtStartAndAnUnknownOneIsNot() {
    Context context = RuntimeEnvironment.getApplication();
    String before = context.getResources().getConfiguration().locale.getLanguage();
    // An unknown code such as "xx" leaves the locale unchanged. "sv-gbg" applies its language
    // part, "sv".
    context.getSharedPreferences("default", Context.MODE_PRIVATE).edit().putString("language", "xx").commit();
    assertEquals(before, startHome().getResources().getConfiguration().locale.getLanguage());
    context.getSharedPreferences("default", Context.MODE_PRIVATE).edit().putString("language", "sv-gbg").commit();
    assertEquals("sv", startHome().getResources().getConfiguration().locale.getLanguage());
  }

  @Test
  public void pauseHidesTheScreenAndDeletesPhotos() throws Exception {
    List<Throwable> handedOn = new ArrayList<>();
    // Installed before start, so the handler the activity installs can be checked to pass crashes
    // on to this one.
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
    ActivityController<MainActivity> controller = start(new Intent(Intent.ACTION_MAIN));
    MainActivity activity = controller.get();
    File photo = new File(activity.getFilesDir(), "a.jpg");
    File other = new File(activity.getFilesDir(), "b.txt");
    assertTrue(photo.createNewFile() && other.createNewFile());
    // Pause deletes .jpg files from the files directory, keeps other files and sets FLAG_SECURE to
    // hide the screen. Resume clears the flag.
    controller.pause();
    assertFalse(photo.exists());
    assertTrue(other.exists());
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    controller.resume();
    assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);

    assertTrue(photo.createNewFile());
    RuntimeException crash = new RuntimeException();
    // The handler the activity installed deletes photos and then passes the same exception on.
    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
    assertFalse(photo.exists());
    assertEquals(List.of(crash), handedOn);
  }
}
