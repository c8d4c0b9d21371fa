/*
 * Opens the Swish app for a scanned payment code and runs a fallback callback when no activity can
 * handle the request.
 */
package app.swish;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

public abstract class SwishLauncher {

	public static void launchSwish(
		Activity activity,
		String qrCode,
		FallbackCallback fallback,
		String callbackScheme) {

		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setPackage("se.bankgirot.swish");

			Uri data = Uri.parse(qrCode);
			Uri.Builder builder = new Uri.Builder();
			builder.appendQueryParameter(
				"callbackurl",
				callbackScheme + "://");
			builder.appendQueryParameter(
				"token",
				data.getQueryParameter("token")
			);
			builder.authority(data.getAuthority());
			builder.scheme(data.getScheme());
			intent.setData(builder.build());

			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// Only a missing handler triggers the fallback; any other exception from building or
			// starting the intent reaches the caller.
			fallback.onNotInstalled();
		}
	}

	public interface FallbackCallback {
		void onNotInstalled();
	}
}
