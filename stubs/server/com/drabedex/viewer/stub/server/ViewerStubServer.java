/*
 * Stand-in for the viewer backend, which can't be had here: a small HTTPS server on 127.0.0.1 that
 * answers the app's calls from in-memory state and the catalog data file beside it. Sign-in,
 * device proof and licence services are plain stand-ins (form and consistency checks only).
 * Test code only; it never ships in the app.
 */
package com.drabedex.viewer.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** One server per JVM: {@link #start()} starts it and returns its base URL. */
public final class ViewerStubServer {
    /** Each area registers its endpoints here, one line per area. */
    private static final List<Consumer<Routes>> AREAS = List.of(
            SessionEndpoints::register,
            RecoveryEndpoints::register,
            NativeAuthEndpoints::register,
            LibraryEndpoints::register,
            NotificationEndpoints::register,
            MemberEndpoints::register,
            ViewerAuthEndpoints::register,
            RegistrationEndpoints::register,
            SessionWorkspaceEndpoints::register,
            GuestEndpoints::register,
            GuestMergeEndpoints::register,
            HomeEndpoints::register,
            PointsEndpoints::register, WalletEndpoints::register, StoreEndpoints::register,
            CareEndpoints::register,
            PlaybackEndpoints::register);

    private static ViewerStubServer running;

    private final HttpsServer http;
    private final Routes routes = new Routes();
    private final StubState state;
    private final String base;

    private ViewerStubServer() throws Exception {
        state = new StubState(StubCatalog.load());
        for (Consumer<Routes> area : AREAS) area.accept(routes);
        http = bind();
        http.setHttpsConfigurator(new HttpsConfigurator(tls()));
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "viewer-stub-server");
            thread.setDaemon(true);
            return thread;
        }));
        http.start();
        int port = http.getAddress().getPort();
        base = port == 443 ? "https://127.0.0.1" : "https://127.0.0.1:" + port;
    }

    /**
     * The default HTTPS port when it can be had (some clients accept no other port), else a free
     * one.
     */
    private static HttpsServer bind() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        try {
            return HttpsServer.create(new InetSocketAddress(loopback, 443), 64);
        } catch (IOException refused) {
            return HttpsServer.create(new InetSocketAddress(loopback, 0), 64);
        }
    }

    /**
     * Starts the server once per JVM; returns {@code https://127.0.0.1} (port 443) or
     * {@code https://127.0.0.1:<port>}.
     */
    public static synchronized String start() {
        if (running == null) {
            try {
                running = new ViewerStubServer();
            } catch (Exception failed) {
                throw new IllegalStateException("Server stand-in did not start", failed);
            }
        }
        return running.base;
    }

    public static synchronized StubState state() {
        start();
        return running.state;
    }

    public static void main(String[] args) throws Exception {
        System.out.println(start());
        Thread.currentThread().join();
    }

    /** Conscrypt's TLS with the key from the PKCS12 file named by {@code viewer.stub.tls}. */
    private static SSLContext tls() throws Exception {
        String path = System.getProperty("viewer.stub.tls");
        if (path == null) throw new IllegalStateException("viewer.stub.tls is not set");
        char[] password = "viewer-stub".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider());
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            StubCall call = new StubCall(exchange, state);
            StubReply reply;
            Endpoint endpoint = routes.find(call.method, call.path);
            if (endpoint == null) {
                reply = StubReply.error(404, 10004, "NOT_FOUND");
            } else {
                try {
                    reply = endpoint.handle(call);
                } catch (StubReply.Refusal refusal) {
                    reply = refusal.reply;
                } catch (Exception malformed) {
                    // A request the stand-in cannot read is the client's fault; the trace helps
                    // whoever wrote the endpoint.
                    System.err.println("viewer stub: " + call.method + " " + call.path + ": " + malformed);
                    malformed.printStackTrace();
                    reply = StubReply.error(400, 10201, "INVALID_REQUEST");
                }
            }
            reply.send(exchange, call.requestId);
            if (Boolean.getBoolean("viewer.stub.log")) {
                System.out.println("viewer stub: " + call.method + " " + call.path + " -> " + reply.status);
            }
        } catch (RuntimeException | IOException failed) {
            System.err.println("viewer stub: " + failed);
        }
    }
}
