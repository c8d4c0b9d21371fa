/*
 * Runs only when the security flag resource parses as true. It hashes the app's first signing
 * certificate with SHA-256, Base64-encodes the digest and compares it with the value stored for
 * the configured name. On any mismatch it shows a toast, finishes the activity and kills the
 * process. verifySignature looks up the expected hash, reads the certificate through getSignature
 * and compares it with the output of computeSha256Base64.
 */
package app.swish;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.os.Process;
import android.util.Base64;
import android.widget.Toast;

import com.evterix.mobileapp.template.MainActivity;
import com.evterix.mobileapp.template.R;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public abstract class SignatureVerifier {
    /**
     * Keyed by the baseConfigName string resource; a name with no entry yields null, which counts
     * as a mismatch.
     */
    private final static Map expectedHashes = new HashMap<>();

    static {
        expectedHashes.put("generali-com","arbX9fUtwGgNyh5vNixko31hfIFnFV15QDMB0kcTUvM=");
    }
    private static Signature getSignature(Context context) {
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                try {
                    PackageInfo packageInfo = pm
                            .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                    // Only the first signer is hashed.
                    Signature[] signatures = packageInfo.signingInfo.getApkContentsSigners();
                    return signatures[0];
                } catch (NameNotFoundException ignored) {
                }
            }
        }
        // A missing package or null context returns null here, which verifySignature treats as a
        // mismatch.
        return null;
    }

    private static void showMismatchAndExit(MainActivity activity) {
        Toast.makeText(activity, "Signature does not match", Toast.LENGTH_LONG).show();
        activity.finish();
        Process.killProcess(Process.myPid());
    }

    private static String computeSha256Base64(Signature signature) {
        try {
            if (signature != null){
                byte[] bytes = signature.toByteArray();
                byte[] hash = MessageDigest.getInstance("SHA-256").digest(bytes);
                // NO_WRAP keeps the encoding on one line, so it can equal the stored value
                // exactly.
                return Base64.encodeToString(hash, Base64.NO_WRAP);
            }
        } catch (Exception ignored) {
        }
        return null;
    }
    public static void verifySignature(MainActivity activity) {
        // parseBoolean is true only for "true", ignoring case; any other value skips the check.
        if (Boolean.parseBoolean(activity.getString(R.string.baseConfigEnableSecurity))) {
            String expected = (String) expectedHashes.get(activity.getString(R.string.baseConfigName));
            Signature signature = getSignature(activity);
            if (signature == null || expected == null) {
                showMismatchAndExit(activity);
            } else {
                String actual = computeSha256Base64(signature);
                if (!expected.equals(actual)) {
                    showMismatchAndExit(activity);
                }
            }
        }
    }
}
