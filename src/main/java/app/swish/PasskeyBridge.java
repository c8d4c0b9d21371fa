package app.swish;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.CancellationSignal;

import com.evterix.mobileapp.template.BenifyWebView;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.CreatePublicKeyCredentialResponse;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.GetPublicKeyCredentialOption;
import androidx.credentials.PublicKeyCredential;
import androidx.credentials.exceptions.CreateCredentialCancellationException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialInterruptedException;
import androidx.credentials.exceptions.CreateCredentialNoCreateOptionException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialInterruptedException;
import androidx.credentials.exceptions.GetCredentialUnsupportedException;
import androidx.credentials.exceptions.NoCredentialException;
import androidx.credentials.exceptions.publickeycredential.CreatePublicKeyCredentialDomException;
import androidx.credentials.exceptions.publickeycredential.GetPublicKeyCredentialDomException;

/**
 * Bridge between Android WebView and Credential Manager passkey flows.
 * Handles passkey creation and sign-in requests originating from web content.
 */
public class PasskeyBridge {

    /** WebView that communicates with the web app. */
    private final BenifyWebView webView;

    /** Activity context for the Credential Manager API, which shows its selector UI through it. */
    private final Context context;

    /** Android Credential Manager instance for passkey operations. */
    private final CredentialManager credentialManager;

    public PasskeyBridge(BenifyWebView webView) {
        this.webView = webView;
        // The activity, not the application context, is passed to the credential calls below.
        this.context = webView.getMainActivity();
        this.credentialManager = CredentialManager.create(context);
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
    private String getPasskeyCreateErrorKey(CreateCredentialException exception) {
        // Checks run in order and the first match wins; any type not listed gets the default key.
        if (exception instanceof CreateCredentialNoCreateOptionException) return "userPasskeys.error.noCreateOptions";
        if (exception instanceof CreateCredentialCancellationException) return "userPasskeys.error.cancellation";
        if (exception instanceof CreateCredentialInterruptedException) return "userPasskeys.error.interrupted";
        if (exception instanceof CreatePublicKeyCredentialDomException) return "userPasskeys.error.dom";
        if (exception instanceof CreateCredentialUnsupportedException) return "userPasskeys.error.unsupported";
        return "userPasskeys.error.default";
    }

    /** Sends a passkey creation error back to the web app via JavaScript event. */
    private void sendCreateError(CreateCredentialException exception) {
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
    private void sendSaveResult(CreateCredentialResponse result) {
        // Results must be CreatePublicKeyCredentialResponse instances. The registration JSON is placed unquoted into the script
        // as a JavaScript expression, so it must be valid JSON.
        String json = ((CreatePublicKeyCredentialResponse) result).getRegistrationResponseJson();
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
            CreatePublicKeyCredentialRequest request = new CreatePublicKeyCredentialRequest(
                    publicKeyOptions, null, primaryCredentialPreferred);
            CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> authCallback =
                    new CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>() {
                        @Override
                        public void onError(CreateCredentialException exception) {
                            // This override receives the failure value and routes it as an error;
                            // onResult routes the success value.
                            this.handleCreateError(exception);
                        }

                        public void handleCreateError(CreateCredentialException exception) {
                            sendCreateError(exception);
                        }

                        public void handleSaveResult(CreateCredentialResponse result) {
                            sendSaveResult(result);
                        }

                        @Override
                        public void onResult(CreateCredentialResponse result) {
                            handleSaveResult(result);
                        }
                    };

            // The CancellationSignal is not kept, so the request cannot be cancelled from here.
            // Runnable::run executes callbacks inline on the delivering thread.
            credentialManager.createCredentialAsync(
                    context, request, new CancellationSignal(),
                    Runnable::run, authCallback);
        } catch (JSONException e) {
            sendJsonError(e, "androidErrorPasskey");
        }
    }

    /** Handle a successful sign-in result from the Credential Manager. */
    public void sendSignInResult(GetCredentialResponse result) {
        Credential credential = result.getCredential();
        // Credentials of any other type are dropped, so the page receives neither a success nor an
        // error event.
        if (credential instanceof PublicKeyCredential) {
            String json = ((PublicKeyCredential) credential).getAuthenticationResponseJson();
            evaluateOnUiThread("document.dispatchEvent(new CustomEvent('androidSignInPasskey', { detail: JSON.stringify(" + json + ")}));");
        }
    }

    /** Maps a Credential Manager get exception to a localized error key. */
    private String getPasskeySignInErrorKey(GetCredentialException exception) {
        if (exception instanceof NoCredentialException) return "userPasskeys.error.noViableCredential";
        if (exception instanceof GetCredentialCancellationException) return "userPasskeys.error.cancellation";
        if (exception instanceof GetCredentialInterruptedException) return "userPasskeys.error.interrupted";
        if (exception instanceof GetPublicKeyCredentialDomException) return "userPasskeys.error.dom";
        if (exception instanceof GetCredentialUnsupportedException) return "userPasskeys.error.unsupported";
        return "userPasskeys.error.default";
    }

    /** Handle a sign-in error from the Credential Manager. */
    public void sendSignInError(GetCredentialException exception) {
        evaluateOnUiThread("document.dispatchEvent(new CustomEvent('androidSignInPasskeyError', {detail: '"
                + getPasskeySignInErrorKey(exception) + "'}));");
    }

    /** Initiates passkey sign-in using the Credential Manager. */
    public void signInPasskey(String optionsJson) throws PackageManager.NameNotFoundException {
        try {
            // Same parsing as createPasskey; failures are reported as androidSignInPasskeyError
            // instead.
            String publicKeyOptions = new JSONObject(optionsJson).getString("publicKey");
            GetPublicKeyCredentialOption publicKeyOption = new GetPublicKeyCredentialOption(publicKeyOptions);
            GetCredentialRequest request = new GetCredentialRequest.Builder()
                    .addCredentialOption(publicKeyOption)
                    .build();

            CredentialManagerCallback<GetCredentialResponse, GetCredentialException> authCallback =
                    new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                        @Override
                        public void onError(GetCredentialException exception) {
                            // Routes the failure value to the sign-in error event; onResult routes
                            // the success value.
                            this.handleSignInError(exception);
                        }

                        public void handleSignInError(GetCredentialException exception) {
                            sendSignInError(exception);
                        }

                        public void handleSignInResult(GetCredentialResponse result) {
                            sendSignInResult(result);
                        }

                        @Override
                        public void onResult(GetCredentialResponse result) {
                            handleSignInResult(result);
                        }
                    };

            // Callbacks run inline, so sendSignInResult and sendSignInError may run off the UI
            // thread; both post their script to it.
            credentialManager.getCredentialAsync(context, request, new CancellationSignal(),
                    Runnable::run, authCallback);
        } catch (JSONException e) {
            sendJsonError(e, "androidSignInPasskeyError");
        }
    }
}
