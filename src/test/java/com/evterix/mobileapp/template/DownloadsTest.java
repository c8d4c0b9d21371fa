package com.evterix.mobileapp.template;

import static com.evterix.mobileapp.template.MainActivityTest.BASE;
import static com.evterix.mobileapp.template.MainActivityTest.idle;
import static com.evterix.mobileapp.template.MainActivityTest.startHome;
import static com.evterix.mobileapp.template.MainActivityTest.web;
import static com.evterix.mobileapp.template.RoutingTest.install;
import static com.evterix.mobileapp.template.RoutingTest.request;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.TextView;

import app.webclient.WebBridge;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

  /**
   * Every path serves this body, and saved files are compared against it byte for byte.
   */
  static final byte[] BODY = "%PDF-1 test".getBytes(StandardCharsets.UTF_8);

  HttpServer server;
  /**
   * Overwritten on every request, so it holds the Cookie header of the latest request, or null
   * when none was sent.
   */
  String cookieSeen;
  /**
   * Requests under /slow/ wait on this latch for up to 5 s, so the progress snackbar can be
   * checked before the body arrives. It is counted down only once, so later slow requests in the
   * same test do not wait.
   */
  final CountDownLatch release = new CountDownLatch(1);
  MainActivity activity;

  /**
   * The portal's host is this machine for the test: https://portal.example.com/... is fetched
   * from the local server over plain http. Other https hosts are not reached.
   */
  static void routePortalTo(int port) {
    // The factory can be set only once per JVM, so the port is passed through a system property
    // that the handler reads on every connection. This lets each test's new server port take
    // effect.
    System.setProperty("portal.port", String.valueOf(port));
    try {
      // Returning null for any protocol other than https leaves the JVM's default handler in place
      // for it.
      URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
        @Override
        protected URLConnection openConnection(URL u) throws IOException {
          // URLs on other hosts fail with an IOException, so no test reaches the network.
          if (!"portal.example.com".equals(u.getHost())) throw new IOException("no network: " + u);
          // getFile keeps both the path and the query.
          return new URL("http", "127.0.0.1", Integer.getInteger("portal.port"), u.getFile()).openConnection();
        }
      });
    } catch (Error alreadyRouted) {
      // the factory is the JVM's, set once; the property tells it the port
    }
  }

  @Before
  public void startServerAndApp() throws Exception {
    // Port 0 lets the system pick a free port. The real port is read back from getAddress.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      // The cookie is recorded before the slow wait, so it is already set while a download is
      // still pending.
      cookieSeen = exchange.getRequestHeaders().getFirst("Cookie");
      if (path.startsWith("/slow/")) {
        try { release.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { throw new IOException(e); }
      }
      if (path.contains("named")) {
        // The file name is the text after the last '-' in the path: "/files/named-notes.txt" gives
        // "notes.txt" and "named-../escape.txt" gives "../escape.txt". The header also sets
        // text/plain.
        exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + path.substring(path.lastIndexOf('-') + 1) + "\"; size=11");
        exchange.getResponseHeaders().add("Content-Type", "text/plain");
      }
      if (path.contains("inline")) {
        // "inline" paths get a Content-Disposition without a filename, so the name comes from the
        // URL, for example "inline-a.txt".
        exchange.getResponseHeaders().add("Content-Disposition", "inline");
      }
      exchange.sendResponseHeaders(200, BODY.length);
      try (OutputStream out = exchange.getResponseBody()) { out.write(BODY); }
    });
    server.start();
    // Routing is set before the activity starts, so its first portal requests already go to this
    // server.
    routePortalTo(server.getAddress().getPort());
    activity = startHome();
    // Installs an app that accepts openable ACTION_CREATE_DOCUMENT intents for any type, so the
    // save intent has a target.
    IntentFilter filter = new IntentFilter(Intent.ACTION_CREATE_DOCUMENT, "*/*");
    filter.addCategory(Intent.CATEGORY_OPENABLE);
    install("com.example.files", filter);
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  String local(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  static void await(BooleanSupplier condition) throws InterruptedException {
    // Runs at most 500 rounds of 10 ms looper time plus a 10 ms sleep, about 5 s in all. The sleep
    // gives Volley's background threads real time, and the looper time runs the callbacks they
    // post back to the main thread. The final idle(0) runs anything posted at the last moment. A
    // condition that is never true waits the full time, which is how the tests show that nothing
    // happens.
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      idle(10);
      Thread.sleep(10);
    }
    idle(0);
  }

  IntentForResult awaitSaveDialog() throws InterruptedException {
    // Peeks first so that the started intent stays queued until the condition holds.
    await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
    IntentForResult save = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
    assertEquals(3, save.requestCode);
    return save;
  }

  TextView snackbar() {
    // Returns null while no Material snackbar is on screen.
    return activity.findViewById(com.google.android.material.R.id.snackbar_text);
  }

  @Test
  public void portalDownloadCarriesTheCookieAndOpensTheSaveDialog() throws Exception {
    CookieManager.getInstance().setCookie(BASE, "session=s1");
    // A portal file URL is taken over by the client, which returns true. The name report.pdf comes
    // from the URL and the type from the .pdf extension, because this path sends no headers.
    assertTrue(web(activity).getWebViewClient()
        .shouldOverrideUrlLoading(activity.getWebView(), request(BASE + "/files/report.pdf")));
    IntentForResult save = awaitSaveDialog();
    assertEquals("report.pdf", save.intent.getStringExtra(Intent.EXTRA_TITLE));
    assertEquals("application/pdf", save.intent.getType());
    assertEquals("session=s1", cookieSeen);
    File saved = new File(activity.getFilesDir(), "tempfile/report.pdf");
    // The activity keeps the temp path and type until the save dialog returns.
    assertEquals(saved.getAbsolutePath(), activity.restoreFilePath);
    assertEquals("application/pdf", activity.restoreMimeType);
    assertArrayEquals(BODY, Files.readAllBytes(saved.toPath()));

    // When present, the header's filename and type win over the URL's.
    activity.onDownloadRequested(BASE + "/files/named-notes.txt");
    save = awaitSaveDialog();
    assertEquals("notes.txt", save.intent.getStringExtra(Intent.EXTRA_TITLE));
    assertEquals("text/plain", save.intent.getType());
    activity.onDownloadRequested(BASE + "/files/inline-a.txt");
    assertEquals("inline-a.txt", awaitSaveDialog().intent.getStringExtra(Intent.EXTRA_TITLE));

    Uri chosen = Uri.parse("content://com.example.files/doc/3");
    shadowOf(activity.getContentResolver()).registerOutputStream(chosen, new ByteArrayOutputStream());
    install("com.example.viewer", new IntentFilter(Intent.ACTION_VIEW, "*/*"));
    // The result is matched to request code 3. Because a viewer app is installed, the chosen URI
    // is opened with the text/plain type that both .txt downloads share.
    shadowOf(activity).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(chosen));
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(chosen, view.getData());
    assertEquals("text/plain", view.getType());
  }

  @Test
  public void portalDownloadWhoseNameLeavesTempfileWritesNothing() throws Exception {
    // The server names this file "../escape.txt", which leaves tempfile. So nothing is written, no
    // dialog opens and restoreFilePath stays null.
    activity.onDownloadRequested(BASE + "/files/named-../escape.txt");
    await(() -> false);
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
    assertFalse(new File(activity.getFilesDir(), "escape.txt").exists());
    assertNull(activity.restoreFilePath);
  }

  @Test
  public void otherDownloadShowsProgressThenTheSaveDialogAndTheCopyOpens() throws Exception {
    // A URL outside the portal comes in through the DownloadListener and takes a different path: a
    // snackbar shows while it is fetched, and the temp file goes directly into the files directory
    // instead of tempfile.
    shadowOf(activity.getWebView()).getDownloadListener()
        .onDownloadStart(local("/slow/named-data.txt"), "agent", null, "text/plain", BODY.length);
    idle(0);
    assertEquals("Preparing download…", snackbar().getText().toString());
    // Lets the held /slow/ response complete, so the save dialog can appear.
    release.countDown();
    IntentForResult save = awaitSaveDialog();
    assertEquals("data.txt", save.intent.getStringExtra(Intent.EXTRA_TITLE));
    assertEquals("text/plain", save.intent.getType());
    await(() -> snackbar() == null);
    assertNull(snackbar());
    File temp = new File(activity.restoreFilePath);
    assertEquals(activity.getFilesDir(), temp.getParentFile());
    assertArrayEquals(BODY, Files.readAllBytes(temp.toPath()));

    Uri chosen = Uri.parse("content://com.example.files/doc/1");
    ByteArrayOutputStream copy = new ByteArrayOutputStream();
    shadowOf(activity.getContentResolver()).registerOutputStream(chosen, copy);
    shadowOf(activity).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(chosen));
    // After a successful save the temp copy is written to the chosen URI and then deleted. No
    // viewer app is installed here, so a toast is shown instead of an opened file.
    assertArrayEquals(BODY, copy.toByteArray());
    assertFalse(temp.exists());
    assertEquals("No app can open this file.", ShadowToast.getTextOfLatestToast());

    shadowOf(activity.getWebView()).getDownloadListener()
        .onDownloadStart(local("/files/inline-b.txt"), "agent", null, "text/plain", BODY.length);
    // The second download of this test does not wait, because the latch was already released.
    assertEquals("inline-b.txt", awaitSaveDialog().intent.getStringExtra(Intent.EXTRA_TITLE));
  }

  @Test
  public void unreachableServerDismissesTheProgressAndLeavesNoFile() throws Exception {
    server.stop(0);
    // A page start for a file URL also starts a download. With the server stopped, the download
    // fails, and the test checks that the snackbar goes away and that no file ending in .tmp is
    // left behind.
    web(activity).getWebViewClient().onPageStarted(activity.getWebView(), local("/files/report.pdf"), null);
    idle(0);
    await(() -> snackbar() == null);
    assertNull(snackbar());
    assertEquals(0, activity.getFilesDir().listFiles(f -> f.getName().endsWith(".tmp")).length);
  }

  @Test
  public void blobFromThePageIsSavedAndACancelledSaveDeletesIt() throws Exception {
    WebBridge bridge = (WebBridge) web(activity).getJavascriptInterface("evterixAppAndroidInterface");
    String base64 = Base64.encodeToString(BODY, Base64.DEFAULT);
    activity.getWebView().loadUrl("https://other.example.org/");
    // This blob is sent while the WebView shows another host, so it is ignored.
    bridge.downloadBlobFile(base64, "ignored.pdf");
    activity.getWebView().loadUrl(BASE + "/page");
    // A name that climbs out of tempfile is rejected, so only scan.unknownext reaches the save
    // dialog.
    bridge.downloadBlobFile(base64, "../x");
    bridge.downloadBlobFile(base64, "scan.unknownext");
    IntentForResult save = awaitSaveDialog();
    assertEquals("scan.unknownext", save.intent.getStringExtra(Intent.EXTRA_TITLE));
    // An unknown extension falls back to application/octet-stream.
    assertEquals("application/octet-stream", save.intent.getType());
    assertNull("nothing else asked to be saved", shadowOf(activity).getNextStartedActivityForResult());
    File saved = new File(activity.getFilesDir(), "tempfile/scan.unknownext");
    assertArrayEquals(BODY, Files.readAllBytes(saved.toPath()));
    assertFalse(new File(activity.getFilesDir(), "x").exists());

    // Cancelling the save deletes the temp file.
    shadowOf(activity).receiveResult(save.intent, Activity.RESULT_CANCELED, null);
    assertFalse(saved.exists());

    // Text that is not valid base64 leaves no file behind and no snackbar on screen.
    bridge.downloadBlobFile("not base64!", "bad.pdf");
    await(() -> snackbar() == null);
    assertNull(snackbar());
    assertFalse(new File(activity.getFilesDir(), "tempfile/bad.pdf").exists());
  }

  /**
   * Records every value the page's file-chooser callback receives, including null.
   */
  static class Chosen implements ValueCallback<Uri[]> {
    final List<Uri[]> values = new ArrayList<>();

    @Override
    public void onReceiveValue(Uri[] value) {
      values.add(value);
    }
  }

  WebChromeClient chrome() {
    return web(activity).getWebChromeClient();
  }

  @Test
  public void uploadOffersTheCameraWhenAllowedAndHandsTheChoiceToThePage() {
    // With the camera permission already granted, the chooser (request code 1) adds a capture
    // intent whose output is a URI from the app's FileProvider.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    Chosen chosen = new Chosen();
    chrome().onShowFileChooser(activity.getWebView(), chosen, null);
    IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(1, chooser.requestCode);
    Intent content = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
    Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    assertEquals("com.evterix.mobileapp.template.fileprovider", photo.getAuthority());

    // RESULT_OK with no data means the camera was used, so the page receives the photo URI.
    shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
    assertArrayEquals(new Uri[]{photo}, chosen.values.get(0));

    chrome().onShowFileChooser(activity.getWebView(), chosen, null);
    chooser = shadowOf(activity).getNextStartedActivityForResult();
    Uri file = Uri.parse("content://com.example.files/doc/2");
    // When the result carries data, its URI is what the page receives.
    shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
    assertArrayEquals(new Uri[]{file}, chosen.values.get(1));

    chrome().onShowFileChooser(activity.getWebView(), chosen, null);
    chooser = shadowOf(activity).getNextStartedActivityForResult();
    shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
    // Cancelling still calls the callback, with null.
    assertNull(chosen.values.get(2));
  }

  @Test
  public void uploadWithoutCameraAsksAndOpensThePlainChooserAfterTheAnswer() {
    // Without the camera permission the chooser is held back until the permission answer arrives.
    chrome().onShowFileChooser(activity.getWebView(), new Chosen(), null);
    assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
    IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
    // A denial still opens the chooser, but without the camera as an initial intent.
    assertEquals(0, chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
  }

  /**
   * Records only origins that were allowed without being retained, so denials leave the list
   * unchanged.
   */
  static class Origins implements GeolocationPermissions.Callback {
    final List<String> allowed = new ArrayList<>();

    @Override
    public void invoke(String origin, boolean allow, boolean retain) {
      if (allow && !retain) allowed.add(origin);
    }
  }

  @Test
  public void geolocationIsAllowedWithThePermissionAndNeverOnADenial() {
    Origins origins = new Origins();
    chrome().onGeolocationPermissionsShowPrompt(BASE, origins);
    assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    // Request code 2 carries the location answer. A denial allows nothing, and a grant allows the
    // waiting origin.
    activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
    assertTrue(origins.allowed.isEmpty());
    activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
    assertEquals(List.of(BASE), origins.allowed);

    // When the permission is already held, the origin is allowed at once, without a new request.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    chrome().onGeolocationPermissionsShowPrompt("https://maps.example.org", origins);
    assertEquals(List.of(BASE, "https://maps.example.org"), origins.allowed);
  }
}
