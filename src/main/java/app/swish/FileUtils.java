package app.swish;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Utility class for file copy and delete operations between app-internal
 * files and content URIs.
 */
public abstract class FileUtils {
    public static boolean deleteFile(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            return file.delete();
        }
        // Returns false both when the file is missing and when deletion fails.
        return false;
    }

    /**
     * Reads a file from app-internal storage and writes its contents to
     * the output stream provided by a content URI. After copying completes
     * (or fails with an I/O error), the source file is deleted.
     *
     * @param context  the app context used to open the ContentResolver
     * @param destUri  the content URI of the user-selected destination file
     * @param filePath the absolute path of the temporary file in app-internal storage
     * @return true if the file was copied successfully; false on failure
     */
    public static boolean copyFileToUri(Context context, Uri destUri,
                                        String filePath) {
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                return false;
            }

            int fileSize = (int) file.length();
            // The whole file is read into one buffer sized from its length.
            byte[] buffer = new byte[fileSize];

            try (BufferedInputStream reader =
                         new BufferedInputStream(new FileInputStream(file))) {
                reader.read(buffer, 0, fileSize);

                // Write via ContentResolver to the destination URI
                try (OutputStream outStream =
                             context.getContentResolver().openOutputStream(destUri)) {
                    outStream.write(buffer);
                }

                // The source is deleted after a successful write and also after an I/O error, so
                // each temp file is copied only once.
                file.delete();
                return true;
            } catch (IOException e) {
                file.delete();
                return false;
            }
        } catch (Exception e) {
            // Other exceptions, such as a null stream from openOutputStream, return false and
            // leave the source file in place.
            return false;
        }
    }
}
