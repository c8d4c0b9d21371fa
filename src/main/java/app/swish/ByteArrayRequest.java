package app.swish;

import Q.k_2;
import Q.m_2;
import Q.o_2;

import R.e_2;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class for requests that parse responses as byte arrays instead of strings.
 *
 * <p>The {@link #E} method captures response headers, and {@link #deliverBytes}
 * delegates to the callback provided at construction time.</p>
 */
abstract class ByteArrayRequest extends m_2 {

    /** Callback that receives the parsed response body and headers. */
    private ResponseHandler handler;

    /** Request headers given at construction. */
    private Map requestHeaders;

    /**
     * HTTP response headers captured during parsing.
     * Accessible by subclasses after the response is delivered.
     */
    public Map responseHeaders;

    /**
     * @param method the HTTP method
     * @param url the request URL
     * @param handler callback that receives the parsed byte-array response
     * @param errorListener callback for network errors
     * @param headers request headers
     */
    public ByteArrayRequest(int method, String url, ResponseHandler handler, o_2.a_2 errorListener, HashMap headers) {
        super(method, url, errorListener);
        L(false);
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
    protected o_2 E(k_2 response) {
        // Stored before the parsed result is returned, so deliverBytes, which runs afterwards,
        // passes them on. They stay null until a response is parsed.
        this.responseHeaders = response.c;
        return o_2.c(
                response.b,
                e_2.e(response));
    }

    /**
     * Delivers the parsed byte array to the handler.
     *
     * @param bytes the response body
     */
    protected void deliverBytes(byte[] bytes) {
        // Headers may be null if this is called before E has run.
        handler.handleResponse(this.responseHeaders, bytes);
    }

    /**
     * Called on successful parse. Delegates to {@link #deliverBytes}.
     *
     * @param response the byte array from {@link #E}
     */
    @Override
    protected void e(Object response) {
        // The cast requires the delivered object to be a byte[].
        deliverBytes((byte[]) response);
    }

    /**
     * Returns the request headers given at construction.
     *
     * @return the request headers
     */
    @Override
    protected Map o() {
        // Returns the map given to the constructor, not a copy, so later changes by the caller are
        // sent as well.
        return this.requestHeaders;
    }
}
