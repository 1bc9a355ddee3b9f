/*
 * Stand-in for Cronet's org.chromium.net.ExperimentalUrlRequest: only the member CronetExchange
 * names.
 */
package org.chromium.net;

public abstract class ExperimentalUrlRequest extends UrlRequest {
    public abstract static class Builder extends UrlRequest.Builder {
        public abstract Builder setIdempotency(int idempotency);
    }
}
