package app.swish;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.CancellationSignal;

import com.evterix.mobileapp.template.BenifyWebView;

import org.json.JSONException;
import org.json.JSONObject;

import u.Y_2;
import u.Z_2;
import u.b0_2;
import u.e0_2;
import u.i_2;
import u.j_2;

import v.e_2;
import v.f_2;
import v.k_2;
import v.m_2;
import v.n_2;

/**
 * Bridge between Android WebView and Credential Manager passkey flows.
 * Handles passkey creation and sign-in requests originating from web content.
 */
public class PasskeyBridge {

    /** WebView that communicates with the web app. */
    private final BenifyWebView webView;

    /** Application context for the Credential Manager API. */
    private final Context context;

    /** Android Credential Manager instance for passkey operations. */
    private final j_2 credentialManager;

    public PasskeyBridge(BenifyWebView webView) {
        this.webView = webView;
        // The application context, not the activity, is passed to the credential calls below.
        this.context = webView.getMainActivity().getApplicationContext();
        this.credentialManager = j_2.a(context);
    }

    // ---- Internal helpers ----

    /** Run JavaScript on the WebView from the UI thread. */
    private void evaluateOnUiThread(String javascript) {
        // Callbacks run on whatever thread completes the request, so every script is posted to the
        // UI thread, as WebView requires.
        webView.getMainActivity().runOnUiThread(
                () -> this.evaluateScript(javascript));
    }

    /** Maps a Credential Manager exception to a localized error key. */
    private String getPasskeyCreateErrorKey(e_2 exception) {
        // Checks run in order and the first match wins; any type not listed gets the default key.
        if (exception instanceof v.g_2) return "userPasskeys.error.noCreateOptions";
        if (exception instanceof v.c_2) return "userPasskeys.error.cancellation";
        if (exception instanceof f_2) return "userPasskeys.error.interrupted";
        if (exception instanceof x.a_2) return "userPasskeys.error.dom";
        if (exception instanceof v.j_2) return "userPasskeys.error.unsupported";
        return "userPasskeys.error.default";
    }

    /** Sends a passkey creation error back to the web app via JavaScript event. */
    private void sendCreateError(e_2 exception) {
        // The key is always one of the fixed strings above, so it can sit inside single quotes
        // without escaping.
        evaluateOnUiThread("document.dispatchEvent(new CustomEvent('androidErrorPasskey', {detail: '"
                + getPasskeyCreateErrorKey(exception) + "'}));");
    }

    /** Sends a JSON parsing error back to the web app via JavaScript event. */
    private void sendJsonError(JSONException exception, String eventName) {
        // The message is quoted so it becomes a JavaScript string literal
        evaluateOnUiThread("document.dispatchEvent(new CustomEvent('" + eventName + "', { detail: JSON.stringify(" + JSONObject.quote(exception.toString()) + ")}));");
    }

    /** Sends a successful passkey save result back to the web app. */
    private void sendSaveResult(u.c_2 result) {
        // Results must be u.h_2 instances. The string from a() is placed unquoted into the script
        // as a JavaScript expression, so it must be valid JSON.
        String json = ((u.h_2) result).a();
        evaluateOnUiThread("document.dispatchEvent(new CustomEvent('androidSavePasskey', { detail: JSON.stringify(" + json + ")}));");
    }

    /** Evaluate a JavaScript string in the WebView. Must be on UI thread. */
    private void evaluateScript(String javascript) {
        webView.evaluateJavascript(javascript, null);
    }

    // ---- Public API ----

    /**
     * Initiates passkey creation with the given JSON options from the web app.
     *
     * @param optionsJson JSON string containing the WebAuthn create() options
     * @param primaryCredentialPreferred flag forwarded to the creation request
     */
    public void createPasskey(String optionsJson, boolean primaryCredentialPreferred)
            throws PackageManager.NameNotFoundException {
        try {
            // Only the publicKey member is forwarded. Malformed text or a missing member throws
            // JSONException, which is reported as androidErrorPasskey.
            String publicKeyOptions = new JSONObject(optionsJson).getString("publicKey");
            u.g_2 request = new u.g_2(
                    publicKeyOptions, null, primaryCredentialPreferred);
            u.k_2 authCallback =
                    new u.k_2() {
                        @Override
                        public void a(Object exception) {
                            // This override receives the failure value and routes it as an error;
                            // onResult routes the success value. Each cast assumes the type this
                            // flow delivers.
                            this.handleCreateError((e_2) exception);
                        }

                        public void handleCreateError(e_2 exception) {
                            sendCreateError(exception);
                        }

                        public void handleSaveResult(u.c_2 result) {
                            sendSaveResult(result);
                        }

                        @Override
                        public void onResult(Object result) {
                            handleSaveResult((u.c_2) result);
                        }
                    };

            // The CancellationSignal is not kept, so the request cannot be cancelled from here.
            // Runnable::run executes callbacks inline on the delivering thread.
            credentialManager.b(
                    context, request, new CancellationSignal(),
                    Runnable::run, authCallback);
        } catch (JSONException e) {
            sendJsonError(e, "androidErrorPasskey");
        }
    }

    /** Handle a successful sign-in result from the Credential Manager. */
    public void sendSignInResult(Z_2 result) {
        i_2 credential = result.a();
        // Credentials of any other type are dropped, so the page receives neither a success nor an
        // error event.
        if (credential instanceof e0_2) {
            String json = ((e0_2) credential).a();
            evaluateOnUiThread("document.dispatchEvent(new CustomEvent('androidSignInPasskey', { detail: JSON.stringify(" + json + ")}));");
        }
    }

    /** Maps a Credential Manager get exception to a localized error key. */
    private String getPasskeySignInErrorKey(m_2 exception) {
        if (exception instanceof v.r_2) return "userPasskeys.error.noViableCredential";
        if (exception instanceof k_2) return "userPasskeys.error.cancellation";
        if (exception instanceof n_2) return "userPasskeys.error.interrupted";
        if (exception instanceof x.d_2) return "userPasskeys.error.dom";
        if (exception instanceof v.q_2) return "userPasskeys.error.unsupported";
        return "userPasskeys.error.default";
    }

    /** Handle a sign-in error from the Credential Manager. */
    public void sendSignInError(m_2 exception) {
        evaluateOnUiThread("document.dispatchEvent(new CustomEvent('androidSignInPasskeyError', {detail: '"
                + getPasskeySignInErrorKey(exception) + "'}));");
    }

    /** Initiates passkey sign-in using the Credential Manager. */
    public void signInPasskey(String optionsJson) throws PackageManager.NameNotFoundException {
        try {
            // Same parsing as createPasskey; failures are reported as androidSignInPasskeyError
            // instead.
            String publicKeyOptions = new JSONObject(optionsJson).getString("publicKey");
            b0_2 publicKeyOption = new b0_2(publicKeyOptions);
            Y_2 request = new Y_2.a_2()
                    .a(publicKeyOption)
                    .b();

            u.k_2 authCallback =
                    new u.k_2() {
                        @Override
                        public void a(Object exception) {
                            // Routes the failure value to the sign-in error event; onResult routes
                            // the success value.
                            this.handleSignInError((m_2) exception);
                        }

                        public void handleSignInError(m_2 exception) {
                            sendSignInError(exception);
                        }

                        public void handleSignInResult(Z_2 result) {
                            sendSignInResult(result);
                        }

                        @Override
                        public void onResult(Object result) {
                            handleSignInResult((Z_2) result);
                        }
                    };

            // Callbacks run inline, so sendSignInResult and sendSignInError may run off the UI
            // thread; both post their script to it.
            credentialManager.c(context, request, new CancellationSignal(),
                    Runnable::run, authCallback);
        } catch (JSONException e) {
            sendJsonError(e, "androidSignInPasskeyError");
        }
    }
}
