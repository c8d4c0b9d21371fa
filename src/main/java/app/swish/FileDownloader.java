package app.swish;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import app.util.Closeables;

import android.content.Context;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.evterix.mobileapp.template.MainActivity;
import com.evterix.mobileapp.template.R;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * Handles downloading files from URLs or saving base64-encoded content to local storage,
 * with progress indication and immediate launch of the system save dialog on completion.
 */
public class FileDownloader {

    /** Reference to the main activity for UI updates and dialog launches. */
    final MainActivity activity;

    /**
     * Creates a FileDownloader with a reference to the activity for
     * UI operations (showing Snackbars, launching save dialogs).
     */
    public FileDownloader(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Callback interface for download and save progress updates.
     */
    public interface DownloadListener {
        void onComplete(String filePath, String fileName, String mimeType);
        void onProgress(int percent);
    }

    /**
     * Static utility that downloads a URL to a temporary file in app-internal storage.
     * Reports download progress to the listener.
     * On failure, the partially-written file is deleted automatically.
     */
    public static void downloadToFile(Context context, String url,
                                      DownloadListener listener)
            throws IOException, KeyManagementException,
            KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException {

        // Declared outside the try so the catch can close and delete a partly written file.
        File outputFile = null;
        BufferedSink fileSink = null;
        // download() calls this on its own thread, not on the UI thread. The response is closed
        // when the try ends.
        try (Response response = new OkHttpClient()
                    .newCall(new Request.Builder().url(url).build()).execute()) {

            Headers headers = response.headers();
            String fileName = resolveFileName(url, headers.get("Content-Disposition"));
            String mimeType = resolveMimeType(url, headers.get("Content-Type"));

            // Named by the current time in milliseconds, e.g. 1700000000000.tmp. The resolved
            // fileName is only used for the save dialog.
            outputFile = new File(context.getFilesDir() + "/"
                    + System.currentTimeMillis() + ".tmp");

            fileSink = Okio.buffer(Okio.sink(outputFile));
            ResponseBody body = response.body();
            long contentLength = body.contentLength();
            BufferedSource bufferedSource = body.source();
            long bytesRead;
            long totalRead = 0L;
            // Reads in chunks of up to 2048 bytes until the read returns -1. Percent example: 1024
            // of 4096 bytes gives 1024 * 100 / 4096 = 25. Multiplying first keeps integer
            // precision, and long avoids overflow.
            while ((bytesRead = bufferedSource.read(fileSink.buffer(), 2048L)) != -1L) {
                totalRead += bytesRead;
                listener.onProgress((int) (totalRead * 100 / contentLength));
            }
            fileSink.writeAll(bufferedSource);
            fileSink.flush();
            fileSink.close();
            String filePath = outputFile.getAbsolutePath();
            listener.onComplete(filePath, fileName, mimeType);
        } catch (IOException e) {
            Closeables.closeSuppressed(fileSink, e);
            if (outputFile != null) {
                outputFile.delete();
            }
            throw e;
        }
    }

    /**
     * Show an indefinite Snackbar with a save-progress message on the WebView.
     */
    private void showProgressSnackbar(Snackbar[] snackbarRef) {
        // Duration 100000 ms keeps it visible for about 100 seconds unless dismissed sooner.
        snackbarRef[0] = Snackbar.make(
                activity.getWebView(),
                activity.getString(R.string.downloadPreparingTitle),
                100000);
        snackbarRef[0].show();
    }

    /**
     * Dismiss the progress Snackbar after the file is successfully saved
     * to the temporary location and the save dialog has been launched.
     */
    private static void dismissSnackbar(Snackbar[] snackbarRef) {
        snackbarRef[0].dismiss();
    }

    /**
     * Dismiss the progress Snackbar after a save operation fails
     * (writing to disk or launching the save dialog).
     */
    private static void dismissFailedSnackbar(Snackbar[] snackbarRef) {
        snackbarRef[0].dismiss();
    }

    /**
     * Decode a base64-encoded string to a temporary file in app-internal storage.
     * On success, stores the file path and MIME type on the activity and
     * launches the save dialog.
     * On failure, the partially-written file is deleted and the Snackbar is dismissed.
     */
    private void saveBase64File(String base64Content, Context context,
                                String targetFileName,
                                Snackbar[] snackbarRef) {
        File tempDir = new File(context.getFilesDir(), "tempfile");
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }

        File tempFile = new File(tempDir, targetFileName);
        // Rejects names such as ../x that resolve outside tempfile. No file is written and the
        // Snackbar is dismissed.
        if (!isInsideDirectory(tempDir, tempFile)) {
            activity.runOnUiThread(() -> dismissFailedSnackbar(snackbarRef));
            return;
        }
        // Unknown or missing extensions fall back to application/octet-stream.
        String extension = MimeTypeMap.getFileExtensionFromUrl(targetFileName);
        String mimeType = extension != null
                ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase())
                : null;

        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }

        try (FileOutputStream fos = new FileOutputStream(tempFile)) {
            // Text that is not base64 throws here and is handled like a failed write.
            byte[] decodedBytes = Base64.decode(base64Content, Base64.DEFAULT);
            fos.write(decodedBytes);
            fos.flush();

            // Must be set before launchSaveDialog so the path and type are in place when the
            // dialog's result is handled.
            activity.restoreFilePath = tempFile.getAbsolutePath();
            activity.restoreMimeType = mimeType;

            // Open the system save dialog
            activity.launchSaveDialog(targetFileName, mimeType);

            activity.runOnUiThread(() -> dismissSnackbar(snackbarRef));
        } catch (Exception e) {
            // Removes the partial file so nothing stays behind in internal storage.
            if (tempFile.exists()) {
                tempFile.delete();
            }
            activity.runOnUiThread(() -> dismissFailedSnackbar(snackbarRef));
        }
    }

    /**
     * Check that a file resolves to a location inside the given directory.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            // The trailing separator stops a sibling such as tempfile2 from passing the prefix
            // check. Canonical paths also resolve .. segments and symbolic links.
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Show an indefinite Snackbar with a download-progress message on the WebView.
     */
    private void showDownloadSnackbar(Snackbar[] snackbarRef) {
        snackbarRef[0] = Snackbar.make(
                activity.getWebView(),
                activity.getString(R.string.downloadPreparingTitle),
                100000);
        snackbarRef[0].show();
    }

    /**
     * Dismiss the progress Snackbar after a download fails.
     */
    private static void dismissDownloadSnackbar(Snackbar[] snackbarRef) {
        snackbarRef[0].dismiss();
    }

    /**
     * Download a file from the given URL and then launch the Android system save dialog.
     * On failure, the Snackbar is dismissed.
     */
    private void downloadFromUrl(String url, Snackbar[] snackbarRef) {
        try {
            downloadToFile(activity, url,
                    new ActivityDownloadListener(this, snackbarRef));
        } catch (Exception e) {
            // Catches every exception, including the security ones declared by downloadToFile; the
            // only effect is dismissing the Snackbar.
            activity.runOnUiThread(() -> dismissDownloadSnackbar(snackbarRef));
        }
    }

    /**
     * Resolve the file name from the Content-Disposition header if present,
     * otherwise fall back to the last segment of the URL path.
     */
    static String resolveFileName(String url, String contentDisposition) {
        // Takes the value of the last filename= without quotes or later parameters, e.g.
        // attachment; filename="report.pdf"; size=10 gives report.pdf. Without one, the URL names it.
        if (contentDisposition != null && contentDisposition.contains("filename=")) {
            return contentDisposition.substring(
                    contentDisposition.lastIndexOf("filename=")
                            + "filename=".length()).split(";")[0].trim().replace("\"", "");
        }
        return UrlRouter.lastPathSegment(url);
    }

    /**
     * Resolve the MIME type from the Content-Type header if present,
     * otherwise derive it from the file extension in the URL path.
     */
    static String resolveMimeType(String url, String contentType) {
        // The header is returned whole, so parameters such as a charset stay attached.
        if (contentType != null) {
            return contentType;
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    /**
     * Save a file from a base64-encoded string to device storage and launch the save dialog.
     */
    public void saveFile(Context context, String base64Data, String fileName) {
        // The one-element array lets the UI-thread lambda hand the Snackbar to the worker. The
        // worker touches it only through later runOnUiThread posts, which run after the show post.
        Snackbar[] snackbarRef = new Snackbar[1];
        activity.runOnUiThread(
                () -> showProgressSnackbar(snackbarRef));
        new Thread(() -> saveBase64File(base64Data, context,
                fileName, snackbarRef)).start();
    }

    /**
     * Download a file from the given URL and launch the system save dialog
     * when the download completes. Shows a Snackbar while downloading.
     */
    public void download(String url) {
        // Same ordering as saveFile: the show is posted before the worker starts, so later dismiss
        // posts find the Snackbar set.
        Snackbar[] snackbarRef = new Snackbar[1];
        activity.runOnUiThread(
                () -> showDownloadSnackbar(snackbarRef));
        new Thread(() -> downloadFromUrl(url, snackbarRef)).start();
    }
}
