/*
 * Runs one OkHttp interceptor-chain request over a Cronet engine and turns Cronet's asynchronous
 * callbacks into a blocking OkHttp Response. The callback methods run on ViewerHttp.CALLBACKS and
 * put each event on a queue: response info, a filled buffer, an end marker or an exception.
 * execute and the body's read take events off through await, which polls in short slices so that
 * call cancellation, thread interrupts and the call timeout are noticed. Each body read issues one
 * urlRequest.read and waits for its result, so reads happen strictly one at a time. Redirects are
 * not followed; the redirect response itself is returned with an empty body.
 */
package com.drabedex.viewer.network;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.Okio;
import okio.Source;
import okio.Timeout;

import org.chromium.net.CronetEngine;
import org.chromium.net.CronetException;
import org.chromium.net.ExperimentalUrlRequest;
import org.chromium.net.UploadDataProvider;
import org.chromium.net.UploadDataSink;
import org.chromium.net.UrlRequest;
import org.chromium.net.UrlResponseInfo;

/**
 * One instance serves exactly one call and also acts as its Cronet callback.
 */
final class CronetExchange extends UrlRequest.Callback {
    private enum End { SUCCESS, CANCELLED }

    private final Interceptor.Chain chain;
    /**
     * Unbounded queue written by the callback thread and drained by the calling thread.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    /**
     * Absolute System.nanoTime limit for the whole call, covering the header wait and every body
     * read; 0 means no limit.
     */
    private final long deadline;
    /**
     * Written on the callback thread before the info event is queued and read after that event is
     * taken, so the queue hand-off orders the two.
     */
    private boolean redirected;

    private CronetExchange(Interceptor.Chain chain) {
        this.chain = chain;
        long callTimeout = chain.call().timeout().timeoutNanos();
        // A 10 s call timeout gives nanoTime() + 10,000,000,000. Later checks compare by
        // subtraction, so nanoTime wraparound does not matter.
        deadline = callTimeout == 0L ? 0L : System.nanoTime() + callTimeout;
    }

    static Response execute(CronetEngine engine, Interceptor.Chain chain) throws IOException {
        return new CronetExchange(chain).execute(engine);
    }

    private Response execute(CronetEngine engine) throws IOException {
        Request request = chain.request();
        UrlRequest.Builder builder = engine.newUrlRequestBuilder(
                request.url().toString(), this, ViewerHttp.CALLBACKS)
                .setHttpMethod(request.method())
                .disableCache();
        if (builder instanceof ExperimentalUrlRequest.Builder &&
                !"GET".equals(request.method()) && !"HEAD".equals(request.method())) {
            // Mark non-GET/HEAD requests as not idempotent.
            ((ExperimentalUrlRequest.Builder) builder).setIdempotency(2);
        }
        // Accept-Encoding, Connection and Content-Length are left for Cronet to manage. That is
        // also why a response with a Content-Encoding reports an unknown length.
        for (int index = 0; index < request.headers().size(); index++) {
            String name = request.headers().name(index);
            if (!"Accept-Encoding".equalsIgnoreCase(name) &&
                    !"Connection".equalsIgnoreCase(name) &&
                    !"Content-Length".equalsIgnoreCase(name)) {
                builder.addHeader(name, request.headers().value(index));
            }
        }
        RequestBody body = request.body();
        // Cronet rejects upload data without a Content-Type, so one is always supplied, falling
        // back to application/octet-stream.
        if (body != null && request.header("Content-Type") == null) {
            MediaType mediaType = body.contentType();
            builder.addHeader("Content-Type", mediaType == null ?
                    "application/octet-stream" : mediaType.toString());
        }
        // The Upload constructor reads the whole body eagerly; if that throws, the exception
        // leaves before the try, while nothing has started.
        Upload upload = body == null ? null : new Upload(body);
        if (upload != null) builder.setUploadDataProvider(upload, ViewerHttp.CALLBACKS);
        UrlRequest urlRequest = null;
        try {
            urlRequest = builder.build();
            checkActive();
            ViewerHttp.DispatchObserver dispatchObserver = request.tag(ViewerHttp.DispatchObserver.class);
            if (dispatchObserver != null) dispatchObserver.starting();
            urlRequest.start();
            // The header wait uses the larger of the connect and read timeouts. For example,
            // connect 10,000 ms and read 0 gives 10,000 ms, still capped by the call deadline.
            Object first = await(Math.max(chain.connectTimeoutMillis(), chain.readTimeoutMillis()));
            // Any event other than response info here, such as an early success marker, is treated
            // as a protocol error.
            if (!(first instanceof UrlResponseInfo)) {
                throw new ProtocolException("Missing response headers");
            }
            return response(request, urlRequest, (UrlResponseInfo) first);
        } catch (IOException | RuntimeException failure) {
            if (urlRequest != null) urlRequest.cancel();
            if (upload != null) upload.close();
            if (failure instanceof IOException) throw (IOException) failure;
            throw new IOException("HTTP transport failed", failure);
        }
    }

    private Response response(Request request, UrlRequest urlRequest, UrlResponseInfo info) {
        Headers.Builder headers = new Headers.Builder();
        for (Map.Entry<String, String> entry : info.getAllHeadersAsList()) {
            headers.add(entry.getKey(), entry.getValue());
        }
        Headers responseHeaders = headers.build();
        String negotiated = info.getNegotiatedProtocol();
        final Protocol protocol;
        // For example, "h3-29" maps to QUIC and "h2" to HTTP_2; every other value, such as
        // "http/1.1", is reported as HTTP_1_1.
        if (negotiated.startsWith("h3") || negotiated.startsWith("quic")) {
            protocol = Protocol.QUIC;
        } else if ("h2".equals(negotiated)) {
            protocol = Protocol.HTTP_2;
        } else {
            protocol = Protocol.HTTP_1_1;
        }
        // A redirect response carries no body to read, so the request is cancelled and the source
        // starts at end of stream.
        if (redirected) urlRequest.cancel();
        final Source source = new Source() {
            // Cronet reads into direct buffers; this one is reused for every read and caps each
            // read at 8192 bytes.
            private final ByteBuffer chunk = ByteBuffer.allocateDirect(8192);
            private boolean eof = redirected;
            // Volatile because close may be called from a thread other than the one reading.
            private volatile boolean closed;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                if (closed) throw new IOException("HTTP body closed");
                if (byteCount == 0L) return 0L;
                if (eof) return -1L;
                try {
                    checkActive();
                    // The limit is min(byteCount, 8192): a request for 100 bytes fills at most
                    // 100, and one for 65,536 at most 8192.
                    chunk.clear().limit((int) Math.min(byteCount, chunk.capacity()));
                    urlRequest.read(chunk);
                    // Cronet fills chunk in place and advances its position, so flipping it
                    // exposes exactly the bytes received; the event object itself is not used.
                    Object event = await(chain.readTimeoutMillis());
                    if (event == End.SUCCESS) {
                        eof = true;
                        return -1L;
                    }
                    chunk.flip();
                    return sink.write(chunk);
                } catch (IOException | IllegalStateException failure) {
                    urlRequest.cancel();
                    if (failure instanceof IOException) throw (IOException) failure;
                    throw new IOException("HTTP response stream unavailable", failure);
                }
            }

            @Override
            public Timeout timeout() {
                // No Okio timeout is needed because await enforces the read timeout and the call
                // deadline.
                return Timeout.NONE;
            }

            @Override
            public void close() {
                closed = true;
                // Closing before end of stream cancels the transfer; after success there is
                // nothing left to cancel.
                if (!eof) urlRequest.cancel();
            }
        };
        final BufferedSource body = Okio.buffer(source);
        ResponseBody responseBody = new ResponseBody() {
            @Override
            public MediaType contentType() {
                String value = responseHeaders.get("Content-Type");
                return value == null ? null : MediaType.parse(value);
            }

            @Override
            public long contentLength() {
                String encoding = responseHeaders.get("Content-Encoding");
                // Cronet delivers decoded bytes, so a compressed Content-Length would not match
                // the body. A missing header makes parseLong(null) throw NumberFormatException,
                // which gives -1.
                if (encoding != null && !"identity".equalsIgnoreCase(encoding)) return -1L;
                try {
                    return Long.parseLong(responseHeaders.get("Content-Length"));
                } catch (NumberFormatException ignored) {
                    return -1L;
                }
            }

            @Override
            public BufferedSource source() {
                return body;
            }
        };
        return new Response.Builder()
                .request(request)
                .protocol(protocol)
                .code(info.getHttpStatusCode())
                .message(info.getHttpStatusText())
                .headers(responseHeaders)
                .body(responseBody)
                .build();
    }

    private void checkActive() throws IOException {
        if (chain.call().isCanceled() || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("HTTP request cancelled");
        }
        if (deadline != 0L && deadline - System.nanoTime() <= 0L) {
            throw new SocketTimeoutException("HTTP request deadline");
        }
    }

    /**
     * Waits in slices of at most 50 ms, re-checking cancellation before each one. The wait ends at
     * the earlier of the stage limit and the call deadline. For example, a 30,000 ms stage with
     * the call deadline 5 s away times out after about 5 s. A timeout of 0 adds no stage limit.
     */
    private Object await(int timeoutMillis) throws IOException {
        long stageDeadline = timeoutMillis == 0 ? 0L : System.nanoTime() +
                TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        try {
            while (true) {
                checkActive();
                long now = System.nanoTime();
                long remaining = Math.min(stageDeadline == 0L ? Long.MAX_VALUE : stageDeadline - now,
                        deadline == 0L ? Long.MAX_VALUE : deadline - now);
                if (remaining <= 0L) throw new SocketTimeoutException("HTTP response deadline");
                Object event = events.poll(
                        Math.min(remaining, TimeUnit.MILLISECONDS.toNanos(50L)),
                        TimeUnit.NANOSECONDS);
                // CronetException is an IOException, so failures reported by onFailed are rethrown
                // here on the calling thread.
                if (event instanceof IOException) throw (IOException) event;
                if (event == End.CANCELLED) throw new InterruptedIOException("HTTP request cancelled");
                if (event != null) return event;
            }
        } catch (InterruptedException failure) {
            // Restores the interrupt flag that poll cleared, so callers can still see the
            // interrupt.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("HTTP request interrupted");
        }
    }

    @Override
    public void onRedirectReceived(UrlRequest request, UrlResponseInfo info, String location) {
        redirected = true;
        events.add(info);
    }

    @Override
    public void onResponseStarted(UrlRequest request, UrlResponseInfo info) {
        events.add(info);
    }

    @Override
    public void onReadCompleted(UrlRequest request, UrlResponseInfo info, ByteBuffer buffer) {
        events.add(buffer);
    }

    @Override
    public void onSucceeded(UrlRequest request, UrlResponseInfo info) {
        events.add(End.SUCCESS);
    }

    @Override
    public void onFailed(UrlRequest request, UrlResponseInfo info, CronetException exception) {
        events.add(exception);
    }

    @Override
    public void onCanceled(UrlRequest request, UrlResponseInfo info) {
        events.add(End.CANCELLED);
    }

    /**
     * Holds the whole request body in memory, so getLength always gives the exact byte count.
     */
    private static final class Upload extends UploadDataProvider {
        private final byte[] bytes;
        private final long length;
        private int position;

        Upload(RequestBody body) throws IOException {
            Buffer buffer = new Buffer();
            body.writeTo(buffer);
            bytes = buffer.readByteArray();
            length = bytes.length;
        }

        @Override
        public long getLength() {
            return length;
        }

        @Override
        public synchronized void read(UploadDataSink sink, ByteBuffer buffer) {
            // Copies as much as fits into Cronet's buffer and advances position; Cronet stops
            // asking once getLength bytes have been sent.
            int count = Math.min(buffer.remaining(), bytes.length - position);
            buffer.put(bytes, position, count);
            position += count;
            sink.onReadSucceeded(false);
        }

        @Override
        public void rewind(UploadDataSink sink) {
            // Refusing to rewind means Cronet cannot send the body again, so any resend fails the
            // request.
            sink.onRewindError(new IOException("HTTP request body cannot be sent again"));
        }

        @Override
        public synchronized void close() {
            Arrays.fill(bytes, (byte) 0);
        }
    }
}
