package com.evterix.mobileapp.template;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in its host, Robolectric, and prints what the screen holds. Run only by the
 * README's start command: mvn -B -q test -Dtest=StartApp [-Durl=https://...].
 * It plays the web engine's part: the page it was asked to load finishes.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

  @Test
  public void start() {
    String url = System.getProperty("url");
    Intent intent = url == null || url.isEmpty()
        ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    MainActivityTest.idle(2000);
    MainActivityTest.finishPage(activity);
    MainActivityTest.idle(1000);
    System.out.println("WebView URL:  " + MainActivityTest.loadedUrl(activity));
    System.out.println("splash view:  " + (activity.findViewById(R.id.view_splash_main) != null ? "shown" : "gone"));
    System.out.println("loading view: " + (activity.findViewById(R.id.loadingProgress) != null ? "shown" : "gone"));
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) {
      TextView message = dialog.findViewById(android.R.id.message);
      System.out.println("dialog:       " + (message != null ? message.getText() : dialog));
    } else {
      System.out.println("dialog:       none");
    }
  }
}
