package app.swish;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class for requests that parse responses as byte arrays instead of strings.
 *
 * <p>The {@link #parseNetworkResponse} method captures response headers, and {@link #deliverBytes}
 * delegates to the callback provided at construction time.</p>
 */
abstract class ByteArrayRequest extends Request<byte[]> {

    /** Callback that receives the parsed response body and headers. */
    private ResponseHandler handler;

    /** Request headers given at construction. */
    private Map<String, String> requestHeaders;

    /**
     * HTTP response headers captured during parsing.
     * Accessible by subclasses after the response is delivered.
     */
    public Map<String, String> responseHeaders;

    /**
     * @param method the HTTP method
     * @param url the request URL
     * @param handler callback that receives the parsed byte-array response
     * @param errorListener callback for network errors
     * @param headers request headers
     */
    public ByteArrayRequest(int method, String url, ResponseHandler handler, Response.ErrorListener errorListener, HashMap<String, String> headers) {
        super(method, url, errorListener);
        setShouldCache(false);
        this.handler = handler;
        this.requestHeaders = headers;
    }

    /**
     * Parses the network response into a byte array.
     * Captures response headers into {@link #responseHeaders} for later use.
     *
     * @param response the raw network response
     * @return the parsed response containing the byte array
     */
    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // Stored before the parsed result is returned, so deliverBytes, which runs afterwards,
        // passes them on. They stay null until a response is parsed.
        this.responseHeaders = response.headers;
        return Response.success(
                response.data,
                HttpHeaderParser.parseCacheHeaders(response));
    }

    /**
     * Delivers the parsed byte array to the handler.
     *
     * @param bytes the response body
     */
    protected void deliverBytes(byte[] bytes) {
        // Headers may be null if this is called before parseNetworkResponse has run.
        handler.handleResponse(this.responseHeaders, bytes);
    }

    /**
     * Called on successful parse. Delegates to {@link #deliverBytes}.
     *
     * @param response the byte array from {@link #parseNetworkResponse}
     */
    @Override
    protected void deliverResponse(byte[] response) {
        deliverBytes(response);
    }

    /**
     * Returns the request headers given at construction.
     *
     * @return the request headers
     */
    @Override
    public Map<String, String> getHeaders() {
        // Returns the map given to the constructor, not a copy, so later changes by the caller are
        // sent as well.
        return this.requestHeaders;
    }
}
