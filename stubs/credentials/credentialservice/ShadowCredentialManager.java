/*
 * Stand-in for the device's sign-in service: a Robolectric shadow of the platform's
 * android.credentials.CredentialManager, which under Robolectric exists with nothing behind it.
 * It is not a real passkey provider and signs nothing. It answers createCredential and
 * getCredential through the OutcomeReceiver as the platform would: a created passkey gets a fresh
 * credential id and is remembered for its relying party; sign-in answers with a remembered
 * credential of that relying party, else with the platform's no-credential error. Creating a
 * passkey that the request's excludeCredentials already names fails with the WebAuthn
 * InvalidStateError. Like the platform, it shows its selector through the caller's context, so a
 * context that is no Activity gets the unknown error. Enabled for every test run in
 * robolectric.properties.
 */
package credentialservice;

import android.app.Activity;
import android.content.Context;
import android.credentials.CreateCredentialException;
import android.credentials.CreateCredentialRequest;
import android.credentials.CreateCredentialResponse;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowCredentialManager {

  static final String PUBLIC_KEY = "androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL";
  static final String REQUEST_JSON = "androidx.credentials.BUNDLE_KEY_REQUEST_JSON";
  static final String NO_ACTIVITY = "the selector UI can only be shown from an Activity context";
  static final String INVALID_STATE = "androidx.credentials.TYPE_CREATE_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/"
      + "androidx.credentials.TYPE_INVALID_STATE_ERROR";

  /** Credential ids by relying party id. */
  private static final Map<String, List<String>> passkeys = new HashMap<>();

  @Resetter
  public static void reset() {
    passkeys.clear();
  }

  @Implementation
  protected void createCredential(Context context, CreateCredentialRequest request,
      CancellationSignal cancellationSignal, Executor executor,
      OutcomeReceiver<CreateCredentialResponse, CreateCredentialException> callback) {
    if (!(context instanceof Activity)) {
      executor.execute(() -> callback.onError(new CreateCredentialException(CreateCredentialException.TYPE_UNKNOWN, NO_ACTIVITY)));
      return;
    }
    try {
      JSONObject options = new JSONObject(request.getCredentialData().getString(REQUEST_JSON));
      List<String> known = passkeys.computeIfAbsent(options.getJSONObject("rp").getString("id"), rp -> new ArrayList<>());
      if (!Collections.disjoint(known, ids(options.optJSONArray("excludeCredentials")))) {
        executor.execute(() -> callback.onError(new CreateCredentialException(INVALID_STATE, "already registered")));
        return;
      }
      String id = newId();
      known.add(id);
      Bundle data = new Bundle();
      data.putString("androidx.credentials.BUNDLE_KEY_REGISTRATION_RESPONSE_JSON",
          credentialJson(id, "webauthn.create", options.getString("challenge")));
      executor.execute(() -> callback.onResult(new CreateCredentialResponse(data)));
    } catch (JSONException e) {
      executor.execute(() -> callback.onError(new CreateCredentialException(CreateCredentialException.TYPE_UNKNOWN, e.getMessage())));
    }
  }

  @Implementation
  protected void getCredential(Context context, GetCredentialRequest request,
      CancellationSignal cancellationSignal, Executor executor,
      OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
    if (!(context instanceof Activity)) {
      executor.execute(() -> callback.onError(new GetCredentialException(GetCredentialException.TYPE_UNKNOWN, NO_ACTIVITY)));
      return;
    }
    try {
      for (CredentialOption option : request.getCredentialOptions()) {
        if (!PUBLIC_KEY.equals(option.getType())) continue;
        JSONObject options = new JSONObject(option.getCredentialRetrievalData().getString(REQUEST_JSON));
        List<String> candidates = new ArrayList<>(passkeys.getOrDefault(options.getString("rpId"), List.of()));
        List<String> allowed = ids(options.optJSONArray("allowCredentials"));
        if (!allowed.isEmpty()) {
          candidates.retainAll(allowed);
        }
        if (!candidates.isEmpty()) {
          Bundle data = new Bundle();
          data.putString("androidx.credentials.BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON",
              credentialJson(candidates.get(0), "webauthn.get", options.getString("challenge")));
          executor.execute(() -> callback.onResult(new GetCredentialResponse(new Credential(PUBLIC_KEY, data))));
          return;
        }
      }
      executor.execute(() -> callback.onError(new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "no passkey")));
    } catch (JSONException e) {
      executor.execute(() -> callback.onError(new GetCredentialException(GetCredentialException.TYPE_UNKNOWN, e.getMessage())));
    }
  }

  /** The ids of a WebAuthn credential descriptor list, which may be absent. */
  private static List<String> ids(JSONArray descriptors) throws JSONException {
    List<String> ids = new ArrayList<>();
    for (int i = 0; descriptors != null && i < descriptors.length(); i++) {
      ids.add(descriptors.getJSONObject(i).getString("id"));
    }
    return ids;
  }

  private static String newId() {
    byte[] id = new byte[16];
    new SecureRandom().nextBytes(id);
    return base64Url(id);
  }

  private static String base64Url(byte[] bytes) {
    return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
  }

  private static String credentialJson(String id, String type, String challenge) throws JSONException {
    JSONObject clientData = new JSONObject().put("type", type).put("challenge", challenge);
    return new JSONObject()
        .put("id", id)
        .put("rawId", id)
        .put("type", "public-key")
        .put("response", new JSONObject().put("clientDataJSON",
            base64Url(clientData.toString().getBytes(StandardCharsets.UTF_8))))
        .toString();
  }
}
