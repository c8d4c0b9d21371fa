/*
 * Drives WebBridge directly, as page script would, after pulling it from the shadow WebView where
 * MainActivity registers it as "evterixAppAndroidInterface". Each test starts a fresh home screen.
 * Results are read back from the last JavaScript the WebView evaluated, and two helpers split that
 * script into an event name and its payload. The tests cover biometric status keys, passkey
 * creation and sign-in, the mapping of credential errors to message keys, the status bar colour
 * and keyboard notices.
 */
package com.evterix.mobileapp.template;

import static com.evterix.mobileapp.template.MainActivityTest.idle;
import static com.evterix.mobileapp.template.MainActivityTest.loadedUrl;
import static com.evterix.mobileapp.template.MainActivityTest.startHome;
import static com.evterix.mobileapp.template.MainActivityTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.biometrics.BiometricManager;
import android.view.View;

import app.webclient.WebBridge;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

/** WebBridge, called as the page calls evterixAppAndroidInterface. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

  /**
   * Template for the creation request. Its %s is spliced inside publicKey after pubKeyCredParams,
   * so "" gives a plain request and a leading-comma fragment adds excludeCredentials. alg -7 is
   * the COSE identifier for ES256.
   */
  static final String CREATE = "{\"publicKey\":{\"challenge\":\"Y3JlYXRl\",\"rp\":{\"id\":\"portal.example.com\",\"name\":\"Portal\"},"
      + "\"user\":{\"id\":\"dTE\",\"name\":\"ann\",\"displayName\":\"Ann\"},\"pubKeyCredParams\":[{\"type\":\"public-key\",\"alg\":-7}]%s}}";
  /**
   * Template for the sign-in request. Its %s is the rpId, and allowCredentials is left empty so
   * any stored passkey for that relying party may answer.
   */
  static final String SIGN_IN = "{\"publicKey\":{\"challenge\":\"c2lnbg\",\"rpId\":\"%s\",\"allowCredentials\":[]}}";

  MainActivity activity;
  WebBridge bridge;

  @Before
  public void startApp() {
    activity = startHome();
    bridge = (WebBridge) web(activity).getJavascriptInterface("evterixAppAndroidInterface");
  }

  String lastScript() {
    // Runs the tasks posted to the main looper, so script that the bridge posted is evaluated
    // before it is read.
    idle(0);
    return web(activity).getLastEvaluatedJavascript();
  }

  /** The JSON a dispatched event carries, after checking the event's name. */
  JSONObject eventJson(String event) throws Exception {
    String script = lastScript();
    // Payload events have the form "{ detail: JSON.stringify(...)})" with a space after the brace,
    // and eventKey checks the form without that space.
    assertTrue(script, script.contains("new CustomEvent('" + event + "', { detail: JSON.stringify("));
    // 15 is the length of "JSON.stringify(". The JSON taken is everything from there up to the
    // last ")}));", so "...JSON.stringify({\"id\":\"k\"})}));" yields {"id":"k"}.
    return new JSONObject(script.substring(script.indexOf("JSON.stringify(") + 15, script.lastIndexOf(")}));")));
  }

  String eventKey(String event) {
    String script = lastScript();
    assertTrue(script, script.contains("new CustomEvent('" + event + "', {detail: '"));
    // 9 is the length of "detail: '". The key is the quoted text up to the last "'}));".
    return script.substring(script.indexOf("detail: '") + 9, script.lastIndexOf("'}));"));
  }

  @Test
  public void biometricStatusFollowsTheDevice() {
    ShadowBiometricManager device = Shadow.extract(activity.getSystemService(BiometricManager.class));
    // With authentication off and no authenticator type set, the bridge reports the no-hardware
    // key.
    device.setCanAuthenticate(false);
    assertEquals("userPasskeys.device.biometric.error.noHardware", bridge.getBiometricsStatusKeyMessage());
    assertFalse(bridge.isDeviceBiometricAuthenticationAvailable());
    device.setCanAuthenticate(true);
    assertEquals("userPasskeys.device.biometric.success", bridge.getBiometricsStatusKeyMessage());
    assertTrue(bridge.isDeviceBiometricAuthenticationAvailable());

    device.setCanAuthenticate(false);
    // With authentication still off, each code fed through setAuthenticatorType must map to its
    // own key. 255 is a code outside the named ones and must fall back to error.failure.
    int[] answers = {BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED, BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE,
        BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED, 255};
    String[] keys = {"error.noneEnrolled", "error.hardwareUnavailable", "error.securityUpdateRequired", "error.failure"};
    for (int i = 0; i < answers.length; i++) {
      device.setAuthenticatorType(answers[i]);
      assertEquals("userPasskeys.device.biometric." + keys[i], bridge.getBiometricsStatusKeyMessage());
      assertFalse(bridge.isDeviceBiometricAuthenticationAvailable());
    }
  }

  @Test
  public void passkeyIsCreatedAndThenSignsIn() throws Exception {
    bridge.launchCredentialsManager(String.format(CREATE, ""));
    JSONObject created = eventJson("androidSavePasskey");
    assertEquals("public-key", created.getString("type"));

    bridge.signInCredentialsManager(String.format(SIGN_IN, "portal.example.com"));
    // A matching id shows that sign-in used the passkey created just before, under the same rpId.
    assertEquals(created.getString("id"), eventJson("androidSignInPasskey").getString("id"));
  }

  @Test
  public void credentialManagerErrorsBecomeTheMappedKeys() throws Exception {
    // An rpId for another host finds no stored credential and is reported as noViableCredential.
    bridge.signInCredentialsManager(String.format(SIGN_IN, "other.example.org"));
    assertEquals("userPasskeys.error.noViableCredential", eventKey("androidSignInPasskeyError"));

    bridge.launchCredentialsManager(String.format(CREATE, ""));
    String id = eventJson("androidSavePasskey").getString("id");
    // Listing the id just created in excludeCredentials makes the creation fail, which is reported
    // as the dom key on androidErrorPasskey.
    bridge.launchCredentialsManager(String.format(CREATE, ",\"excludeCredentials\":[{\"type\":\"public-key\",\"id\":\"" + id + "\"}]"));
    assertEquals("userPasskeys.error.dom", eventKey("androidErrorPasskey"));
  }

  @Test
  public void textThatIsNotJsonOrLacksPublicKeyDispatchesTheJsonError() throws Exception {
    bridge.launchCredentialsManager("not json");
    // Input that cannot be parsed is not mapped to a key: the exception's own text goes into the
    // error event through JSON.stringify.
    assertTrue(lastScript().startsWith("document.dispatchEvent(new CustomEvent('androidErrorPasskey', { detail: JSON.stringify(\"org.json.JSONException"));
    bridge.signInCredentialsManager("{\"mediation\":\"optional\"}");
    assertTrue(lastScript().contains("'androidSignInPasskeyError', { detail: JSON.stringify(\"org.json.JSONException: No value for publicKey\")"));
  }

  @Test
  public void statusBarTakesThePagesColourAndIconMode() {
    bridge.setStatusBarAndIconTextColor(true, "#112233");
    // "#112233" becomes the opaque colour 0xFF112233. Passing true sets the light-status-bar flag
    // and passing false clears it.
    assertEquals(0xFF112233, activity.getWindow().getStatusBarColor());
    assertNotEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    bridge.setStatusBarAndIconTextColor(false, "#FFFFFF");
    assertEquals(0xFFFFFFFF, activity.getWindow().getStatusBarColor());
    assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
  }

  @Test
  public void keyboardOpeningAndClosingIsToldToThePage() {
    BenifyWebView webView = (BenifyWebView) activity.getWebView();
    int height = activity.getResources().getDisplayMetrics().heightPixels;
    // The keyboard is inferred from height changes: a drop to 79% of the screen reports it
    // appeared, and a rise to 81% reports it disappeared, so the threshold lies between the two.
    // The notice is sent through loadUrl, not evaluateJavascript.
    webView.onSizeChanged(300, (int) (height * 0.79), 300, height);
    assertTrue(loadedUrl(activity).contains("fpsMobileApp.keyboardAppeared()"));
    webView.onSizeChanged(300, (int) (height * 0.81), 300, (int) (height * 0.79));
    assertTrue(loadedUrl(activity).contains("fpsMobileApp.keyboardDisappeared()"));
  }
}
