package app.swish;

import java.util.Map;

/**
 * Callback for byte-array responses of network requests.
 */
abstract class ResponseHandler {

    /**
     * Called when a network request completes successfully.
     *
     * @param headers the HTTP response headers
     * @param body the response body as a byte array
     */
    public abstract void handleResponse(Map<String, String> headers, byte[] body);
}
