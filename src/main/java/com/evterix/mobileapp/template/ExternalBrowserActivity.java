package com.evterix.mobileapp.template;

import app.webclient.ExternalLinkClient;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/**
 * In-app browser for links outside the portal. A link back under the base URL is handed to
 * MainActivity as the "url" result extra.
 */
public class ExternalBrowserActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_external_browser);
    WebView webView = findViewById(R.id.externalWebView);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.setWebViewClient(new ExternalLinkClient(this, getString(R.string.baseConfigBaseurl)));
    webView.loadUrl(getIntent().getStringExtra("url"));
  }

  /**
   * The BankID app is not installed.
   */
  public void showAppNotFound() {
    new AlertDialog.Builder(this, R.style.AppTheme_Dialog)
      .setMessage(R.string.appNotInstalled)
      .setPositiveButton("OK", null)
      .show();
  }

  /**
   * The Swish app is not installed.
   */
  public void onNotInstalled() {
    showAppNotFound();
  }

  public void openInApp(String url) {
    setResult(RESULT_OK, new Intent().putExtra("url", url));
    finish();
  }
}
