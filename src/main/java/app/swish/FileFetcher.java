/*
 * Downloads one URL with Volley as a byte array and sends along the WebView's cookie for that URL.
 * It writes the bytes into a "tempfile" folder under the app's files directory and reports the
 * path, resolved name and MIME type to a DownloadCallback. The name and type come from
 * FileDownloader's resolvers, which get the URL and the response's Content-Disposition and
 * Content-Type headers. Volley errors and any exception thrown while naming or writing the file
 * reach onError as the exception's message. Each call builds its own request queue.
 */
package app.swish;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import android.content.Context;
import android.webkit.CookieManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class FileFetcher {

	/**
	 * Returns as soon as the request is queued; the callback runs later, when Volley delivers the
	 * response or the error.
	 */
	public static void downloadFile(
		final Context context,
		final String url,
		final DownloadCallback callback) {
		Request<byte[]> request = new ByteArrayRequest(
			Request.Method.GET, url,
			new ResponseHandler() {
				@Override
				public void handleResponse(
					Map<String, String> headers,
					byte[] fileContent) {
					// When the body is null, neither onDownloaded nor onError is called.
					if (fileContent != null) {
						try {
							String fileName = FileDownloader.resolveFileName(url, headers.get("Content-Disposition"));
							String mimeType = FileDownloader.resolveMimeType(url, headers.get("Content-Type"));

							// mkdir creates only this last folder, which is enough because the
							// files directory already exists.
							File dir = new File(context.getFilesDir() + "/tempfile/");
							if (!dir.exists()) {
								dir.mkdir();
							}
							File file = new File(dir.getPath(), fileName);
							// Rejects names that resolve outside the folder. For example, a header
							// name of "../escape.txt" resolves to files/escape.txt, which does not
							// start with ".../tempfile/". The added separator also keeps a sibling
							// such as "tempfileX" from passing the check.
							if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
								throw new IOException("Invalid file name: " + fileName);
							}
							// The stream is closed even if the write fails, and a file with the
							// same name is truncated and overwritten.
							try (FileOutputStream fos = new FileOutputStream(file)) {
								fos.write(fileContent);
							}

							callback.onDownloaded(file.getAbsolutePath(), fileName, mimeType);
						} catch (Exception ex) {
							// This also catches the IOException from the name check, so a rejected
							// name ends in onError and no file is written.
							callback.onError(ex.getMessage());
						}
					}
				}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					callback.onError(error.getMessage());
				}
			},
			null) {
			@Override
			public Map<String, String> getHeaders() {
				// getCookie gives null when the WebView holds no cookie for the URL, and that null
				// is stored as the header value.
				String cookie = CookieManager.getInstance().getCookie(url);
				Map<String, String> headers = new HashMap<>();
				headers.put("Cookie", cookie);
				return headers;
			}
		};

		// Uses a 50 s first timeout and at most 2 retries. With a backoff multiplier of 1, Volley
		// adds the whole current timeout on each retry, so the three attempts wait 50 s, 100 s and
		// 200 s.
		request.setRetryPolicy(new DefaultRetryPolicy(50000,
			2, 1f));
		// HurlStack opens connections through java.net.URL, so a URL stream handler factory
		// installed in the JVM also applies to these requests.
		Volley.newRequestQueue(context, new HurlStack()).add(request);
	}

	/**
	 * For each download with a body, exactly one of these two methods is called.
	 */
	public interface DownloadCallback {
		void onDownloaded(String filePath, String filename, String mimeType);

		void onError(String message);
	}
}
