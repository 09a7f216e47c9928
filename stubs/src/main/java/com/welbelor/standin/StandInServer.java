// Stand-in for the platform's servers (MAPI at [alpha-|dev-][kr-|eu-|global-]mapi.welbelor.com/v2,
// and the sign-in servers): one local server reached through the JVM's proxy settings, so the
// SDK's host names stay as they are. Every answer is computed from the request and the setup.
package com.welbelor.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    /** One request as the server saw it. For MAPI calls the body is the decrypted JSON. */
    public static class Call {
        public final String host;
        public final String path;
        public final Map<String, String> headers;
        public final String rawBody;
        public final JSONObject body;

        Call(String host, String path, Map<String, String> headers, String rawBody, JSONObject body) {
            this.host = host;
            this.path = path;
            this.headers = headers;
            this.rawBody = rawBody;
            this.body = body;
        }

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }

        /** The token of an "Authorization: Bearer" header, or null. */
        public String bearer() {
            return StandInServer.bearer(headers);
        }

        /** A form (or query) parameter of a non-MAPI call. */
        public String param(String name) {
            return body.optString(name, null);
        }

        @Override
        public String toString() {
            return host + path + " " + body;
        }
    }

    /** An answer: a status, a content type and a body, plus headers (e.g. Location). */
    public static class Reply {
        final int status;
        final String contentType;
        final String body;
        final Map<String, String> headers = new LinkedHashMap<>();

        public Reply(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(JSONObject json) {
            return new Reply(200, "application/json; charset=utf-8", json.toString());
        }

        /** An OAuth error answer: {"error": error}. */
        public static Reply error(int status, String error) throws JSONException {
            return new Reply(status, "application/json; charset=utf-8", new JSONObject().put("error", error).toString());
        }

        public static Reply status(int status) {
            return new Reply(status, "text/plain; charset=utf-8", "");
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /** Answers the calls of one path; the map is keyed by path (for MAPI, without "/v2"). */
    public interface Route {
        Reply answer(Call call) throws Exception;
    }

    /** Answers MAPI calls of one path with the JSON that goes back encrypted. */
    public interface MapiRoute {
        JSONObject answer(Call call) throws Exception;
    }

    private static final String kMAPI_HOST = "mapi.welbelor.com";
    private static final long kTOKEN_LIFETIME_SECONDS = 3600;

    private final String mClientId;
    private final String mClientSecret;
    private final Map<String, Route> mRoutes = new ConcurrentHashMap<>();
    private final Map<String, MapiRoute> mMapiRoutes = new ConcurrentHashMap<>();
    private final Map<String, Long> mAccessTokens = new ConcurrentHashMap<>();
    private final List<Call> mServed = new CopyOnWriteArrayList<>();
    private volatile boolean mClientRefreshTokens = true;

    private HttpServer mHttpServer;
    private HttpsServer mHttpsServer;
    private ServerSocket mProxySocket;
    private volatile boolean mRunning;

    /** The platform's setup: what /contents/start and the content paths answer from. */
    public final ContentSetup content = new ContentSetup();
    public final AccountSetup accounts = new AccountSetup();
    public final PushSetup push = new PushSetup();
    public final BillingSetup billing = new BillingSetup();
    public final GameSetup game = new GameSetup();

    public StandInServer(String clientId, String clientSecret) {
        mClientId = clientId;
        mClientSecret = clientSecret;
        content.register(this);
        accounts.register(this);
        push.register(this);
        billing.register(this);
        game.register(this);
    }

    public void route(String path, Route route) {
        mRoutes.put(path, route);
    }

    public void mapiRoute(String path, MapiRoute route) {
        mMapiRoutes.put(path, route);
    }

    /** Every request served so far, oldest first. */
    public List<Call> served() {
        return new ArrayList<>(mServed);
    }

    /** The requests served on one path (for MAPI, without "/v2"). */
    public List<Call> served(String path) {
        List<Call> calls = new ArrayList<>();
        for (Call call : mServed) {
            if (call.path.equals(path)) {
                calls.add(call);
            }
        }
        return calls;
    }

    /** Makes every access token issued so far expire, as time passing would. */
    public void expireAccessTokens() {
        mAccessTokens.clear();
    }

    /** Whether client-credentials answers carry a refresh token (RFC 6749, 4.4.3: they need not). */
    public void clientRefreshTokens(boolean issue) {
        mClientRefreshTokens = issue;
    }

    /** Starts the servers on free local ports and points the JVM's proxy settings at them. */
    public StandInServer start() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        mHttpServer = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        mHttpServer.createContext("/", this::handle);
        mHttpServer.setExecutor(Executors.newCachedThreadPool());
        mHttpServer.start();

        mHttpsServer = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        mHttpsServer.setHttpsConfigurator(new HttpsConfigurator(createSslContext()));
        mHttpsServer.createContext("/", this::handle);
        mHttpsServer.setExecutor(Executors.newCachedThreadPool());
        mHttpsServer.start();

        mProxySocket = new ServerSocket(0, 50, loopback);
        mRunning = true;
        Thread acceptor = new Thread(this::acceptProxyConnections, "stand-in-proxy");
        acceptor.setDaemon(true);
        acceptor.start();

        String port = Integer.toString(mProxySocket.getLocalPort());
        System.setProperty("http.proxyHost", loopback.getHostAddress());
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", loopback.getHostAddress());
        System.setProperty("https.proxyPort", port);
        System.setProperty("http.nonProxyHosts", "");
        return this;
    }

    public void stop() {
        mRunning = false;
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        try {
            mProxySocket.close();
        } catch (IOException ignored) {
        }
        mHttpServer.stop(0);
        mHttpsServer.stop(0);
    }

    /** The key store that keytool made for the https hosts is also the client's trust store. */
    private static SSLContext createSslContext() throws Exception {
        String path = System.getProperty("javax.net.ssl.trustStore");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    // Proxy front end: CONNECT is tunnelled to the https server, plain proxy requests to the http one.
    private void acceptProxyConnections() {
        while (mRunning) {
            try {
                Socket client = mProxySocket.accept();
                Thread t = new Thread(() -> serveProxyConnection(client), "stand-in-tunnel");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serveProxyConnection(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int b;
            int last4 = 0;
            while (last4 != 0x0d0a0d0a && (b = in.read()) != -1) {
                head.write(b);
                last4 = (last4 << 8) | b;
            }
            boolean connect = head.toString("ISO-8859-1").startsWith("CONNECT ");
            OutputStream out = c.getOutputStream();
            try (Socket target = new Socket(InetAddress.getLoopbackAddress(),
                    (connect ? mHttpsServer : mHttpServer).getAddress().getPort())) {
                if (connect) {
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                } else {
                    target.getOutputStream().write(head.toByteArray());
                }
                Thread upstream = new Thread(() -> pipe(in, target), "stand-in-pipe");
                upstream.setDaemon(true);
                upstream.start();
                pipe(target.getInputStream(), c);
            }
        } catch (IOException ignored) {
        }
    }

    private static void pipe(InputStream from, Socket to) {
        byte[] buffer = new byte[8192];
        try {
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = from.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = dispatch(exchange);
        } catch (Exception e) {
            if (mRunning) {
                e.printStackTrace();
            }
            reply = new Reply(500, "text/plain; charset=utf-8", String.valueOf(e));
        }
        byte[] body = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private Reply dispatch(HttpExchange exchange) throws Exception {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = exchange.getRequestURI().getHost();
        }
        host = host.replaceFirst(":\\d+$", "").toLowerCase();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> headers = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
            headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
        }
        String rawBody;
        try (InputStream in = exchange.getRequestBody()) {
            rawBody = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }

        if (host.endsWith(kMAPI_HOST) && path.startsWith("/v2/")) {
            return dispatchMapi(host, path.substring(3), headers, rawBody);
        }
        JSONObject params = parseForm(rawBody);
        JSONObject queryParams = parseForm(query);
        for (java.util.Iterator<String> keys = queryParams.keys(); keys.hasNext(); ) {
            String key = keys.next();
            params.put(key, queryParams.get(key));
        }
        Call call = new Call(host, path, headers, rawBody, params);
        mServed.add(call);
        Route route = mRoutes.get(path);
        return route == null ? Reply.status(404) : route.answer(call);
    }

    private Reply dispatchMapi(String host, String path, Map<String, String> headers, String rawBody) throws Exception {
        if ("/oauth/token".equals(path)) {
            JSONObject form = parseForm(rawBody);
            mServed.add(new Call(host, path, headers, rawBody, form));
            return issueClientToken(form);
        }
        String token = bearer(headers);
        Long expireAt = token == null ? null : mAccessTokens.get(token);
        if (expireAt == null || expireAt < System.currentTimeMillis()) {
            return Reply.status(401);
        }
        String plain = decrypt(rawBody.replace("\n", ""));
        JSONObject body = plain.isEmpty() ? new JSONObject() : new JSONObject(plain);
        Call call = new Call(host, path, headers, rawBody, body);
        mServed.add(call);
        MapiRoute route = mMapiRoutes.get(path);
        if (route == null) {
            return Reply.status(404);
        }
        return new Reply(200, "text/plain; charset=utf-8", encrypt(route.answer(call).toString()));
    }

    private static String bearer(Map<String, String> headers) {
        String authorization = headers.get("authorization");
        return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
    }

    private Reply issueClientToken(JSONObject form) throws JSONException {
        if (!"client_credentials".equals(form.optString("grant_type"))
                || !mClientId.equals(form.optString("client_id"))
                || !mClientSecret.equals(form.optString("client_secret"))) {
            return Reply.error(401, "invalid_client");
        }
        String accessToken = UUID.randomUUID().toString();
        mAccessTokens.put(accessToken, System.currentTimeMillis() + kTOKEN_LIFETIME_SECONDS * 1000);
        JSONObject answer = new JSONObject()
                .put("access_token", accessToken)
                .put("expires_in", kTOKEN_LIFETIME_SECONDS);
        if (mClientRefreshTokens) {
            answer.put("refresh_token", UUID.randomUUID().toString());
        }
        return Reply.json(answer);
    }

    /** Decodes an x-www-form-urlencoded body or query into a JSON object of strings. */
    public static JSONObject parseForm(String text) throws Exception {
        JSONObject form = new JSONObject();
        if (text == null || text.isEmpty()) {
            return form;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            form.put(key, value);
        }
        return form;
    }

    // The MAPI body crypto is the SDK's own: MocaaSecHelper, called as the SDK calls it.
    private static Method secHelper(String name) throws Exception {
        Method method = Class.forName("com.welbelor.mocaa.MocaaSecHelper").getDeclaredMethod(name, String.class);
        method.setAccessible(true);
        return method;
    }

    public static String encrypt(String plain) throws Exception {
        return (String) secHelper("MapiEncrypt").invoke(null, plain);
    }

    public static String decrypt(String cipherText) throws Exception {
        return (String) secHelper("MapiDecrypt").invoke(null, cipherText);
    }
}
