package com.evterix.mobileapp.template;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  static final String HOME = "https://portal.example.com/login/mobile?clientId=example-mobile";

  static ActivityController<MainActivity> start(Intent intent) {
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  static String loadedUrl(MainActivity activity) {
    return shadowOf(activity.getWebView()).getLastLoadedUrl();
  }

  @Test
  public void startLoadsTheHomeUrl() {
    MainActivity activity = start(new Intent(Intent.ACTION_MAIN)).get();
    assertEquals(HOME + "&mobileAppVersion=app_android_6.0&language=" + Locale.getDefault().getLanguage(),
        loadedUrl(activity));
  }
}
