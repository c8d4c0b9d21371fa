/*
 * Hosts the web app in one `BenifyWebView` and links it to Android services. `onCreate` sets up
 * the splash, URL routing, the JavaScript bridge and the push receivers, then loads a push target,
 * an external link or the home URL. File uploads run from `onShowFileChooser` through the camera
 * permission checks to a chooser with request code 1, whose result goes back to the stored
 * `ValueCallback`. In-site downloads are fetched to a temporary file, then a save-document picker
 * with request code 3 copies that file to the chosen place. The FCM token is held in `pushToken`
 * until `registerPushToken` gets a true reply from page script.
 */
package com.evterix.mobileapp.template;

import com.google.android.gms.tasks.Task;

import app.splash.AuthProvider;
import app.splash.DefaultSplashFactory;
import app.splash.SplashAnimation;
import app.swish.BiometricStatus;
import app.swish.FileDownloader;
import app.swish.FileFetcher;
import app.swish.FileUtils;
import app.swish.LocaleManager;
import app.swish.PasskeyBridge;
import app.swish.SignatureVerifier;
import app.swish.UrlRouter;
import app.swish.WindowSecurity;

import app.webclient.WebBridge;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.Process;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evterix.mobileapp.common.splashScreen.AnimationListener;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainActivity extends AppCompatActivity {

  private final static String TAG = MainActivity.class.getSimpleName();
  /**
   * False until page script answers true to `registerPushNotification`; reset whenever a new token
   * arrives, so `registerPushToken` sends the new one.
   */
  private boolean tokenRegistered;

  /**
   * True while the blank page from `deferLoad` is shown. While set, splash completion shows the
   * retry button and `removeLoadingProgress` leaves the spinner alone; a retry click clears it.
   */
  private boolean placeholderShown = false;

  private BenifyWebView webView;
  private String appScheme;
  private LocaleManager localeManager;
  /**
   * Type and temporary path of a fetched download waiting for the user to choose a save location;
   * both are written to the saved state so a request-code-3 result can still copy the file after
   * the activity is recreated.
   */
  public String restoreMimeType;
  public String restoreFilePath;
  private String geolocationOrigin;
  private String pushToken;
  /**
   * Last URL given to `deferLoad`; `reloadAfterDelay` retries it only when it starts with "https".
   */
  private String pendingUrl;
  private boolean splashShown;
  private UrlRouter urlRouter;
  private WebBridge jsBridge;
  private BiometricStatus biometricStatus;
  private PasskeyBridge passkeyBridge;
  private SplashAnimation splashController;
  /**
   * The handler that was set before `onCreate` replaced it; `onUncaughtException` forwards to it
   * and `onDestroy` puts it back.
   */
  private Thread.UncaughtExceptionHandler defaultExceptionHandler;

  //file upload
  private ValueCallback filePathCallback;
  /**
   * Set by `onShowFileChooser`; it receives a `Uri[]` and must be answered once per chooser
   * request, then cleared in `onActivityResult`.
   */
  private ValueCallback multiFilePathCallback;
  /**
   * Content URI of the file handed to the camera as `EXTRA_OUTPUT`; it is used as the upload
   * result when the chooser returns OK with no data URI, which is what a camera capture returns.
   */
  private Uri cameraImageUri;
  /**
   * Callback and origin (`geolocationOrigin`) are stored while the location permission request is
   * pending, so `onRequestPermissionsResult` can grant the origin later.
   */
  private GeolocationPermissions.Callback geolocationCallback;

  /**
   * Dismiss the splash animation
   */
  private void dismissSplashAnimation() {
    // Skipped once the activity is finishing; `runOnUiThread` lets callers on any thread dismiss
    // the splash.
    if (!isFinishing()) {
      this.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          splashController.dismiss();
        }
      });
    }
  }

  /**
   * This method lets users opt-out when leaving the activity
   */
  private void showExitConfirmation() {
    final AlertDialog dialog;
    if (!this.isFinishing()) {

      // Yes ends the app through `exitApp`, which also kills the process; Cancel only closes the
      // dialog.
      dialog = new AlertDialog.Builder(this, R.style.AppTheme_Dialog).setTitle(R.string.exitConfirmationTitle).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          exitApp();
        }
      }).setNegativeButton(R.string.cancel, null).create();

      this.runOnUiThread(new Runnable() {
        public void run() {
          dialog.show();
        }
      });
    }
  }

  /**
   * Listens for the local broadcast "tokenReceiver"; an intent without a "token" extra changes
   * nothing.
   */
  private final BroadcastReceiver tokenReceiver =
    new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String token = intent.getStringExtra("token");
        if (token != null) {
          pushToken = token;
          tokenRegistered = false;
        }
      }
    };
  /**
   * Registered from `onCreate` to `onDestroy`, so push messages that arrive while the activity
   * exists appear as a dialog built from the "title", "body" and "goToPage" extras.
   */
  private final BroadcastReceiver pushReceiver =
    new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        showNotificationDialog(
          intent.getStringExtra("title"),
          intent.getStringExtra("body"),
          intent.getStringExtra("goToPage"));
      }
    };

  /**
   * Used for URLs outside the base site; the whole download is handed to `FileDownloader`.
   */
  private void openDownload(String url) {
    FileDownloader fileDownloader = new FileDownloader(this);
    fileDownloader.download(url);
  }

  /**
   * For in-site URLs `FileFetcher` saves a temporary file. On success its path and type are kept
   * for the request-code-3 result and the save picker opens. Errors are ignored.
   */
  private void downloadFile(String url) {
    FileFetcher.downloadFile(this, url, new FileFetcher.DownloadCallback() {
      @Override
      public void onDownloaded(String filePath, String fileName, String mimeType) {
        restoreFilePath = filePath;
        restoreMimeType = mimeType;
        launchSaveDialog(fileName, mimeType);
      }

      @Override
      public void onError(String error) {

      }
    });
  }

  /**
   * Asynchronous; the token arrives later in `onFcmTokenReady`.
   */
  private void fetchFcmToken() {
    FirebaseMessaging.getInstance()
      .getToken()
      .addOnCompleteListener(this::onFcmTokenReady);
  }

  /**
   * Runs 500 ms after a retry click. The no-argument `Handler` binds to the calling thread's
   * looper, which is the main thread here because only the retry button calls this.
   */
  private void reloadAfterDelay() {
    new Handler()
      .postDelayed(new Runnable() {
        @Override
        public void run() {
          if (pendingUrl != null && pendingUrl.startsWith("https")) {
            webView.loadUrl(pendingUrl);
          } else {
            loadHomeUrl();
          }
        }
      }, 500);
  }

  /**
   * Matches names ending in ".jpg", the suffix `createImageFile` uses, so `deleteCachedImages`
   * removes camera captures.
   */
  private static boolean acceptJpegFilter(File dir, String name) {
    return name.endsWith(".jpg");
  }

  /**
   * Saves only while the shown page belongs to the base site, so base64 data sent from any other
   * page is dropped.
   */
  private void handleFileDownload(String base64Data, String fileName) {
    if (urlRouter.isBaseUrl(webView.getUrl())) {
      FileDownloader fileDownloader = new FileDownloader(this);
      fileDownloader.saveFile(MainActivity.this, base64Data, fileName);
    }
  }

  private void onFcmTokenReady(Task<String> task) {
    // On failure the error is logged and `pushToken` keeps its previous value.
    if (!task.isSuccessful()) {
      Log.w(TAG, "Fetching FCM registration token failed", task.getException());
      return;
    }
    // Get new FCM registration token
    pushToken = task.getResult();
  }

  private void onUpdateDialogOk(DialogInterface dialog, int which) {
    loadHomeUrl();
  }

  /**
   * Clears `splashShown` first, so `isSplashShown` reports false even when the view has already
   * been removed.
   */
  private void removeSplashView() {
    splashShown = false;
    View iv = findViewById(R.id.view_splash_main);
    if (iv != null) {
      final ViewGroup parent = (ViewGroup) iv.getParent();
      parent.removeView(iv);
    }
  }

  /**
   * Deletes camera captures before passing the crash on; with no previous handler the exception
   * goes no further.
   */
  private void onUncaughtException(Thread t, Throwable e) {
    deleteCachedImages();
    if (defaultExceptionHandler != null) {
      defaultExceptionHandler.uncaughtException(t, e);
    }
  }

  /**
   * `Color.parseColor` accepts forms such as "#RRGGBB" and throws `IllegalArgumentException` on
   * other strings. Passing 0 to `setSystemUiVisibility` clears every system UI flag, not only the
   * light-status-bar one.
   */
  private void applyStatusBarColor(String color, boolean lightStatusBar) {
    int parsedColor = Color.parseColor(color);
    getWindow().getDecorView().setSystemUiVisibility(lightStatusBar ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0);
    getWindow().setStatusBarColor(parsedColor);
  }

  /**
   * Notification dialog
   */
  private void showNotificationDialog(String title, String message, final String url) {
    // Not cancelable, so the dialog closes only through one of its buttons.
    final AlertDialog dialog = new AlertDialog.Builder(this, R.style.AppTheme_Dialog).setCancelable(false).create();
    if (title != null) {
      dialog.setTitle(title);
    }
    if (message != null) {
      dialog.setMessage(message);
    }
    if (url != null) {
      dialog.setButton(
        DialogInterface.BUTTON_POSITIVE,
        getString(R.string.openPushedPage),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // Query parameters are appended before the base-site check; a target outside the site
            // loads the home URL instead.
            String afterQuery = urlRouter.appendQueryParams(url);
            if (urlRouter.isBaseUrl(afterQuery)) {
              webView.loadUrl(afterQuery);
            } else {
              loadHomeUrl();
            }
          }
        });
      dialog.setButton(
        DialogInterface.BUTTON_NEGATIVE,
        getString(R.string.cancel),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {}
        });
    } else {
      dialog.setButton(
        DialogInterface.BUTTON_POSITIVE,
        getString(R.string.dismiss),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {}
        });
    }
    dialog.show();
  }

  /**
   * Does nothing when the intent has no "goToPage" extra.
   */
  private void handlePushIntent(Intent intent) {
    if (intent.hasExtra("goToPage")) {
      String afterQuery = urlRouter.appendQueryParams(intent.getStringExtra("goToPage"));
      if (urlRouter.isBaseUrl(afterQuery)) {
        webView.loadUrl(afterQuery);
      } else {
        loadHomeUrl();
      }
    }
  }

  /**
   * Adds a camera option only when `CAMERA` is granted and a capture file could be created; any
   * failure there is swallowed, so the document picker still opens. The result returns to
   * `onActivityResult` with request code 1.
   */
  private void openFilePicker() {
    Intent photoCaptureIntent = null;
    List<Intent> intentList = new ArrayList<>();

    Intent intent = null;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
      try {
        File photoFile = this.createImageFile();
        if (photoFile != null) {
          cameraImageUri = FileProvider.getUriForFile(
            this,
            getPackageName() + ".fileprovider",
            photoFile);
          photoCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
          photoCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
          intentList.add(photoCaptureIntent);
        }
      } catch (Exception e) {
      }
    }

    intent = new Intent(Intent.ACTION_GET_CONTENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("*/*");

    Intent chooser = Intent.createChooser(intent, getString(R.string.fileChooserTitle));
    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));
    chooser.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startActivityForResult(chooser, 1);
  }

  // Load default home page
  private void loadHomeUrl() {
    webView.loadUrl(urlRouter.getHomeUrlWithQuery());
  }

  // Handle results of the file picker
  private void deliverUploadResult(Uri result) {
    if (filePathCallback != null) {
      filePathCallback.onReceiveValue(result);
    } else if (multiFilePathCallback != null) {
      multiFilePathCallback.onReceiveValue(new Uri[]{result});
    } else {
      throw new IllegalStateException(
        "Upload value callback must be set");
    }
  }

  /**
   * The action-bar feature must be requested before `setContentView`, since Android rejects
   * `requestFeature` once content is set.
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    // Catch any uncaught exceptions, then hand them on to the handler that was set before
    this.defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler(
      this::onUncaughtException);
    SignatureVerifier.verifySignature(this);
    DefaultSplashFactory splashFactory = new DefaultSplashFactory();
    initServices(splashFactory);
    // Request the action bar feature
    this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
    // Connect up the UI
    setContentView(R.layout.activity_main);
    setTheme(R.style.AppTheme);
    super.onCreate(savedInstanceState);
    WindowSecurity.setWindowStyle(this.getWindow());
    // Restores the pending save target so a save-picker result that arrives after recreation can
    // still copy the file.
    if (savedInstanceState != null) {
      if (savedInstanceState.containsKey("restore_mimetype"))
        this.restoreMimeType = savedInstanceState.getString("restore_mimetype");
      if (savedInstanceState.containsKey("restore_filepath"))
        this.restoreFilePath = savedInstanceState.getString("restore_filepath");
    }
    this.webView = findViewById(R.id.viewWebView);
    this.appScheme = getString(R.string.url_scheme);
    this.localeManager = new LocaleManager(this);
    this.urlRouter = new UrlRouter(this);
    this.jsBridge = new WebBridge(this,localeManager);
    // The return value is ignored; an overlay is created only when the `isAd` string parses as
    // "true", ignoring case.
    initOptionalFeature(splashFactory);
    this.webView.setupWebViewClient(this, null);
    this.webView.setMainActivity(this);
    this.biometricStatus = new BiometricStatus(this);
    this.passkeyBridge = new PasskeyBridge(webView);
    this.splashController = splashFactory.createSplash(this, findViewById(R.id.mainContainer));
    // If `deferLoad` ran while the splash was playing, the retry button appears only now, when the
    // animation completes.
    this.splashController.setCallback(new AnimationListener() {
      public void onComplete() {
        if (placeholderShown) {
          showRetryButton();
        }
        dismissSplashAnimation();
      }
    });
    this.splashShown = true;
    this.splashController.start();
    this.urlRouter.initialize();
    this.configureWebView();
    LocalBroadcastManager
      .getInstance(this)
      .registerReceiver(tokenReceiver, new IntentFilter("tokenReceiver"));
    LocalBroadcastManager
      .getInstance(this)
      .registerReceiver(pushReceiver, new IntentFilter("pushMessageReceiver"));
    this.localeManager.restoreSavedLanguage();
    this.fetchFcmToken();
    // `fetchFcmToken` is asynchronous, so the token may arrive after this point; the flag only
    // ensures the first token found is sent.
    this.tokenRegistered = false;
    Intent initialIntent = getIntent();
    // Three cases: a push action with "goToPage" goes to `handlePushIntent`; a VIEW link whose
    // scheme differs from `appScheme` loads with query parameters when it is in the base site,
    // otherwise home; anything else loads home.
    if (initialIntent.getAction() != null
      && initialIntent.getAction().equals("com.evterix.mobileapp.messaging.recevivedPush")
      && initialIntent.hasExtra("goToPage")) {
      handlePushIntent(initialIntent);
    } else if (initialIntent.getAction() != null
      && initialIntent.getAction().equals(Intent.ACTION_VIEW)
      && initialIntent.getData() != null
      && !initialIntent.getData().getScheme().equals(this.appScheme)) {
      Uri data = initialIntent.getData();
      if (urlRouter.isBaseUrl(data.toString())) {
        this.webView.loadUrl(urlRouter.appendQueryParams(data.toString()));
      } else {
        loadHomeUrl();
      }
    } else {
      loadHomeUrl();
    }
  }


  /**
   * The process is killed right after `finish` is requested, so the remaining lifecycle callbacks
   * may not run.
   */
  private void exitApp() {
    finish();
    Process.killProcess(Process.myPid());
  }

  /**
   * Clears the WebView cache, unregisters both receivers and restores the previous exception
   * handler.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    this.webView.clearCache(true);
    LocalBroadcastManager.getInstance(this).unregisterReceiver(tokenReceiver);
    LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
    Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
  }

  /**
   * Unlike `onCreate`, a VIEW link outside the base site is ignored here instead of loading home,
   * and push intents are routed without first checking for "goToPage".
   */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    if (intent.getAction() != null) {
      if (intent
        .getAction()
        .equals("com.evterix.mobileapp.messaging.recevivedPush")) {
        handlePushIntent(intent);
      } else if (intent.getAction().equals(Intent.ACTION_VIEW) && intent.getData() != null) {
        Uri data = intent.getData();
        if (!data.getScheme().equals(this.appScheme)) {
          if (urlRouter.isBaseUrl(data.toString())) {
            this.webView.loadUrl(urlRouter.appendQueryParams(data.toString()));
          }
        }
      }
    }
  }


  /**
   * Request code 1: an OK result with a waiting callback delivers the data URI or, failing that,
   * the camera URI. Any other result sends null so the WebView can open a chooser again. Both
   * callbacks are cleared either way. Request code 3: OK copies the temporary file to the chosen
   * URI and opens it; cancel deletes the temporary file.
   */
  @Override
  protected void onActivityResult(
    int requestCode, int resultCode, Intent data) {
    if (requestCode == 1) {
      if ((filePathCallback != null || multiFilePathCallback != null)
        && resultCode == Activity.RESULT_OK) {
        // Example: a camera capture returns OK with null data, so `cameraImageUri` is delivered; a
        // picked document returns its own URI.
        Uri result =
          data == null || data.getData() == null
            ? cameraImageUri
            : data.getData();
        deliverUploadResult(result);
      } else {
        if (filePathCallback != null) {
          filePathCallback.onReceiveValue(null);
        } else if (multiFilePathCallback != null) {
          multiFilePathCallback.onReceiveValue(null);
        }
      }
      filePathCallback = null;
      multiFilePathCallback = null;
    } else if (requestCode == 3) {
      if (resultCode == Activity.RESULT_OK) {
        if (data != null) {
          Uri userChosenPath = data.getData();
          if (FileUtils.copyFileToUri(this, userChosenPath, restoreFilePath)) {
            openFile(userChosenPath, restoreMimeType);
          }
        }
      } else {
        FileUtils.deleteFile(restoreFilePath);
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Launched by `openExternalBrowser`; on `RESULT_OK` the returned "url" extra is loaded only when
   * it belongs to the base site.
   */
  final ActivityResultLauncher<Intent>
    externalBrowserLauncher =
    registerForActivityResult(
      new ActivityResultContracts.StartActivityForResult(),
      new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
          handleResult(result);
        }

        public void handleResult(ActivityResult result) {
          if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            String url = data.getStringExtra("url");
            if (url != null) {
              if (urlRouter.isBaseUrl(url)) {
                webView.loadUrl(url);
              }
            }
          }
        }
      });

  /**
   * With no current URL it goes back; on a public-site page other than the password-send page it
   * exits at once; on the welcome page it asks first; otherwise it goes back in history.
   */
  @Override
  public void onBackPressed() {
    if (this.webView.getUrl() == null) {
      this.webView.goBack();
    } else if (urlRouter.isPublicSiteUrl(this.webView.getUrl())
      && !urlRouter.isPasswordSendUrl(this.webView.getUrl())) {
      this.exitApp();
    } else if (urlRouter.isWelcomePage(this.webView.getUrl())) {
      this.showExitConfirmation();
    } else {
      this.webView.goBack();
    }
  }

  /**
   * Stores the pending save target so it survives recreation; `onCreate` reads these keys back.
   */
  @Override
  protected void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    savedInstanceState.putString("restore_mimetype", this.restoreMimeType);
    savedInstanceState.putString("restore_filepath", this.restoreFilePath);
  }

  /**
   * Code 1 opens the picker whatever the answer, since `openFilePicker` adds the camera option
   * only when it is granted. Code 2 grants the pending origin only when location was allowed; on
   * denial the callback is never invoked.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    switch (requestCode) {
      case 1: // Permission for file picker and camera
        this.openFilePicker();
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          //invoke the callback.
          geolocationCallback.invoke(geolocationOrigin, true, false);
        }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Cleared on resume and set again in `onPause`, so the window is marked secure only while the
    // activity is in the background.
    super.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
  }

  @Override
  protected void onPause() {
    // Camera captures are deleted whenever the activity pauses; `FLAG_SECURE` keeps the page out
    // of screenshots and the recent-apps preview until `onResume`.
    deleteCachedImages();
    super.onPause();
    super.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
  }

  public void hideLoadingView() {
    removeLoadingProgress();
  }

  /**
   * The first argument is the file's content in base64, the second the name it is saved under.
   */
  public void saveDownloadedFile(String base64Data, String fileName) {
    try {
      // Posted to the UI thread because `handleFileDownload` reads `webView.getUrl()`, and WebView
      // methods must be called on that thread.
      runOnUiThread(() -> handleFileDownload(base64Data, fileName));
    } catch (Exception e) {
      Log.e("FILE ERROR", e.getMessage());
    }
  }

  /**
   * URLs outside the base site go to `FileDownloader`; in-site URLs go through the fetch-then-save
   * path.
   */
  public void onDownloadRequested(String url) {
    if (!urlRouter.isBaseUrl(url)) {
      openDownload(url);
      return;
    }
    this.downloadFile(url);
  }

  public String getBiometricStatus() {
    return this.biometricStatus.getStatusMessage();
  }

  public WebView getWebView() {
    return webView;
  }

  /**
   * Remembers the URL for retry and blanks the page; the retry button shows at once unless the
   * splash is still running, in which case the splash completion callback shows it.
   */
  public void deferLoad(String url){
    this.placeholderShown = true;
    this.pendingUrl = url;
    // load empty page
    this.webView.loadData("<html></html>", "text/html", "UTF-8");
    if (!this.splashController.isRunning()) {
      this.showRetryButton();
    }
  }

  public void showUnsupportedSchemeError() {
    final AlertDialog unsupportedSchemeDialog = new AlertDialog.Builder(this, R.style.AppTheme_Dialog).setMessage(android.R.string.httpErrorUnsupportedScheme).setPositiveButton("OK", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {

      }
    }).create();

    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        unsupportedSchemeDialog.show();
      }
    });
  }

  public void showPageNotFoundDialog() {
    if (!this.isFinishing()) {
      final AlertDialog pageNotFoundDialog = new AlertDialog.Builder(this, R.style.AppTheme_Dialog).setMessage(R.string.pageNotFoundMessage).setPositiveButton("OK", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          loadHomeUrl();
        }
      }).create();
      this.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          pageNotFoundDialog.show();
        }
      });
    }
  }

  public void showUpdateDialog(){
    if(!this.isFinishing()) {
      // The dialog is built on the calling thread and only shown on the UI thread; OK reloads the
      // home URL.
      this.runOnUiThread(new AlertDialog.Builder(this, R.style.AppTheme_Dialog).setMessage(R.string.app_version_update)
        .setPositiveButton("OK", this::onUpdateDialogOk)
        .create()::show);
    }
  }

  public void scheduleSplashRemoval() {
    if (!this.isFinishing()) {
      this.runOnUiThread(this::removeSplashView);
    }
  }

  public boolean isBiometricAvailable() {
    return this.biometricStatus.isBiometricAvailable();
  }

  public boolean isSplashShown() {
    return splashShown;
  }

  public void createPasskey(final String optionsJson) throws PackageManager.NameNotFoundException {
    passkeyBridge.createPasskey(optionsJson,false);
  }

  /**
   * `FLAG_ACTIVITY_REORDER_TO_FRONT` brings an existing `ExternalBrowserActivity` instance forward
   * instead of stacking a new one; its result returns to `externalBrowserLauncher`.
   */
  public void openExternalBrowser(final String url) {
    Intent externalBrowserActivity = new Intent(this, ExternalBrowserActivity.class);
    externalBrowserActivity.putExtra("url", url);
    externalBrowserActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    externalBrowserLauncher.launch(externalBrowserActivity);
  }

  /**
   * Tries a viewer for the type first, then the system downloads list, then shows a toast when
   * neither resolves.
   */
  public void openFile(final Uri uri, final String mimeType) {
    Intent openFile = new Intent(Intent.ACTION_VIEW);
    openFile.setDataAndType(uri, mimeType);
    openFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    if (openFile.resolveActivity(getPackageManager()) != null) {
      startActivity(openFile);
    } else {
      // Fall back to the downloads view
      openFile = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
      if (openFile.resolveActivity(getPackageManager()) != null) {
        startActivity(openFile);
      } else {
        // Nothing can open the file
        Toast.makeText(
          this, getString(R.string.noAppToOpenFile), Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * Sends only when a token is known and not yet accepted. The script evaluates to true only if
   * the page defines the hook, so the callback parses "true" and marks the token registered. A
   * page without the hook yields "false", and a later call tries again. If the version lookup
   * fails, "null" is embedded as the version.
   */
  public void registerPushToken() {
    if (!tokenRegistered && pushToken != null) {
      String appVersion = null;
      try {
        appVersion = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
      } catch (PackageManager.NameNotFoundException e) {
      }
      String token = pushToken;
      String reactCall = "if (window.fpsMobileApp && typeof fpsMobileApp.registerPushNotification === 'function') { fpsMobileApp.registerPushNotification('" + token + "','android','" + appScheme + "','" + appVersion + "'); true;} else {false;}";
      webView.evaluateJavascript(reactCall, new ValueCallback<String>() {
        public void handleRegistrationResult(String response) {
          tokenRegistered = Boolean.parseBoolean(response);
        }
        @Override
        public void onReceiveValue(String s) {
          handleRegistrationResult(s);
        }
      });
    }
  }

  public void setStatusBar(boolean lightStatusBar, String statusBarColor) {
    this.runOnUiThread(() -> applyStatusBarColor(statusBarColor, lightStatusBar));
  }

  public void signInPasskey(final String optionsJson) throws PackageManager.NameNotFoundException {
    passkeyBridge.signInPasskey(optionsJson);
  }

  public void launchSaveDialog(String fileName, String mimeType) {
    Intent saveIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
    saveIntent.addCategory(Intent.CATEGORY_OPENABLE);
    if (mimeType != null && !mimeType.isEmpty()) {
      saveIntent.setType(mimeType);
    } else {
      saveIntent.setType("*/*");
    }
    saveIntent.putExtra(Intent.EXTRA_TITLE, fileName);
    if (saveIntent.resolveActivity(getPackageManager()) != null) {
      startActivityForResult(saveIntent, 3);
    }
  }

  /**
   * Create an image file for camera
   */
  private File createImageFile() throws IOException {
    @SuppressLint("SimpleDateFormat")
    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date());
    String imageFileName = timeStamp + ".jpg";
    File storageDir = getFilesDir();
    File imageFile = new File(storageDir, imageFileName);
    imageFile.createNewFile();
    return imageFile;
  }

  /**
   * Scans only the top level of the files directory and deletes each ".jpg" found there.
   */
  private void deleteCachedImages() {
    FilenameFilter filenameFilter = MainActivity::acceptJpegFilter;
    File dir = this.getFilesDir();
    for (File file : dir.listFiles(filenameFilter)) {
      file.delete();
    }
  }

  /**
   * Skipped while `placeholderShown` is set, so the spinner stays up behind a deferred load.
   */
  private void removeLoadingProgress(){
    if (!isFinishing()) {
      if (!placeholderShown) {
        this.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            View iv = findViewById(R.id.loadingProgress);
            if (iv != null) {
              final ViewGroup parent = (ViewGroup) iv.getParent();
              parent.removeView(iv);
            }
          }
        });
      }
    }
  }

  private AuthProvider initOptionalFeature(DefaultSplashFactory splashFactory) {
    boolean isAd = Boolean.parseBoolean(this.getString(R.string.isAd));
    if (isAd) {
      splashFactory.createOverlay(this);
    }
    return null;
  }

  private void initServices(DefaultSplashFactory splashFactory) {
    splashFactory.createLoader(this);
  }

  /**
   * Enables JavaScript and DOM storage but turns off file and content access and saved form data.
   * `jsBridge` is registered under the name page script uses to call native code. Page downloads
   * are routed to `onDownloadRequested`.
   */
  private void configureWebView() {
    this.webView.clearCache(true);
    this.webView.getSettings().setBuiltInZoomControls(true);
    this.webView.getSettings().setTextZoom(100);
    this.webView.setDownloadListener(new DownloadListener() {
      @Override
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        onDownloadRequested(url);
      }
    });
    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setSaveFormData(false);
    settings.setGeolocationEnabled(true);
    settings.setAllowContentAccess(false);
    settings.setAllowFileAccess(false);
    settings.setAllowFileAccessFromFileURLs(false);
    settings.setAllowUniversalAccessFromFileURLs(false);
    settings.setDomStorageEnabled(true);
    this.webView.setHorizontalScrollBarEnabled(false);
    this.webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    this.webView.addJavascriptInterface(this.jsBridge, "evterixAppAndroidInterface");
    this.webView.setWebChromeClient(new WebChromeClient() {
      @SuppressLint("NewApi")
      @Override
      public boolean onShowFileChooser(WebView webView, ValueCallback filePath, FileChooserParams fileChooserParams) {
        multiFilePathCallback = filePath;
        MainActivity.this.checkCameraPermission();
        return true;
      }
      @Override
      public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        geolocationCallback = callback;
        geolocationOrigin = origin;
        requestLocationPermission();
      }
    });
    this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
  }

  /**
   * The first call inflates the error view into `mainContainer` and wires the button; later calls
   * only re-enable it. A click disables the button and clears `placeholderShown` before the
   * delayed reload.
   */
  private void showRetryButton() {
    if (!isFinishing()) {
      AppCompatButton retryBtn = findViewById(R.id.button_retry);
      if (retryBtn == null) {
        ViewGroup parent = findViewById(R.id.mainContainer);
        LayoutInflater layoutInflater = getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.view_error, parent);
        retryBtn = view.findViewById(R.id.button_retry);
        retryBtn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            v.setEnabled(false);
            placeholderShown = false;
            reloadAfterDelay();
          }
        });
      } else {
        retryBtn.setEnabled(true);
      }
    }
  }

  /**
   * On Android 10 (Q) and later only `CAMERA` is checked. Below that, either the storage or the
   * camera grant opens the picker directly. Otherwise permission is requested with code 1, and
   * `onRequestPermissionsResult` opens the picker whatever the user answers.
   */
  private void checkCameraPermission() {
    // Check whether we have a valid API level that needs dynamic permission check.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // Check permission
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
        // Permission granted - open the file picker.
        this.openFilePicker();
      } else {
        if (this.shouldShowRequestPermissionRationale(
          Manifest.permission.CAMERA)) {
          // No rationale is shown; the permission is requested again.
          ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.CAMERA}, 1);
        } else {
          ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.CAMERA}, 1);
        }
      }
    } else {
      // Request camera and storage.
      if ((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
        // Permission granted - open the file picker.
        this.openFilePicker();
      } else {
        ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 1);
      }
    }
  }

  private void requestLocationPermission() {
    // Requests fine location with code 2 when it is missing; otherwise the stored origin is
    // allowed at once, and it is not remembered.
    if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
    } else {
      //invoke the callback.
      geolocationCallback.invoke(geolocationOrigin, true, false);
    }
  }
}
