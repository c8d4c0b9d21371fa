package app.swish;

import android.content.Context;

import androidx.biometric.BiometricManager;

/**
 * Utility class for checking the availability of biometric authentication on an Android device.
 * <p>
 * This class provides a method to determine if biometric authentication can be used,
 * and a method to obtain a localization key describing the biometric status.
 */
public class BiometricStatus {

    /** AndroidX biometric manager instance. */
    private final BiometricManager biometricManager;

    public BiometricStatus(Context context) {
        this.biometricManager = BiometricManager.from(context);
    }

    /**
     * Returns the current biometric status message.
     * <p>
     * The method returns a localization key describing the biometric status.
     *
     * @return The localization key for the current biometric status.
     */
    public String getStatusMessage() {
        // Both methods query with BIOMETRIC_WEAK, so a device with weak-class biometrics counts as
        // available.
        switch (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)) {
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                return "userPasskeys.device.biometric.error.hardwareUnavailable";

            case BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED:
                return "userPasskeys.device.biometric.error.unsupported";

            case BiometricManager.BIOMETRIC_STATUS_UNKNOWN:
                return "userPasskeys.device.biometric.statusUnknown";

            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                return "userPasskeys.device.biometric.error.noneEnrolled";

            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                return "userPasskeys.device.biometric.error.noHardware";

            case BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED:
                return "userPasskeys.device.biometric.error.securityUpdateRequired";

            case BiometricManager.BIOMETRIC_SUCCESS:
                return "userPasskeys.device.biometric.success";

            // Any other return code yields the generic failure key.
            default:
                return "userPasskeys.device.biometric.error.failure";
        }
    }

    /**
     * Checks if biometric authentication is available on the device.
     *
     * @return {@code true} if biometrics can be used; {@code false} otherwise.
     */
    public boolean isBiometricAvailable() {
        // Queried again on every call, so enrolment changes made after construction are reflected.
        return biometricManager.canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS;
    }
}
