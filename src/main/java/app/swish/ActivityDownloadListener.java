package app.swish;

import com.evterix.mobileapp.template.MainActivity;
import com.google.android.material.snackbar.Snackbar;

/**
 * Passes FileDownloader's download results to the MainActivity, launching the
 * save dialog and dismissing the Snackbar after a download completes.
 */
class ActivityDownloadListener implements FileDownloader.DownloadListener {
    final FileDownloader downloader;
    /**
     * Shared one-element array; its element is set by the UI-thread show call before this listener
     * dismisses it.
     */
    final Snackbar[] snackbars;

    ActivityDownloadListener(FileDownloader downloader, Snackbar[] snackbars) {
        this.downloader = downloader;
        this.snackbars = snackbars;
    }

    /**
     * Progress is ignored; the Snackbar keeps its fixed message.
     */
    @Override
    public void onProgress(int progress) {
    }

    /**
     * Called on the background thread once the file has been written to app-internal storage.
     * Stores the temp file path and MIME type, launches the system save dialog and
     * dismisses the Snackbar on the UI thread.
     */
    @Override
    public void onComplete(String filePath, String fileName, String mimeType) {
        MainActivity activity = downloader.activity;
        // Store the file location and MIME type for the save dialog's result.
        activity.restoreFilePath = filePath;
        activity.restoreMimeType = mimeType;

        // Must follow the two assignments so the dialog's result sees the new path and type.
        activity.launchSaveDialog(fileName, mimeType);

        // Only the dismissal is posted to the UI thread; everything above runs on the download
        // thread.
        downloader.activity.runOnUiThread(() -> dismissSnackbar(snackbars));
    }

    /**
     * Dismiss the download progress Snackbar on the UI thread.
     */
    private static void dismissSnackbar(Snackbar[] snackbars) {
        snackbars[0].dismiss();
    }
}
