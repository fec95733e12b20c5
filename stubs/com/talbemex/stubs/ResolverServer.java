/*
 * Stand-in for the maker's resolver service, which can't be had here: an HTTPS server on
 * loopback (the JDK's HttpsServer) with the key the build makes (javax.net.ssl.keyStore and
 * javax.net.ssl.keyStorePassword, set by the pom for the tests). It answers the requests that
 * TalbemexServerUtils sends, "POST <any prefix>/api/v2/payoffcpm/<payload>?clientdata=<version>":
 * - 401 unless Authorization is "<user>:<signature>" for the user it was started with, the
 *   signature being the Base64 HMAC-SHA512, keyed with its password, of
 *   "<method>\n<Date>\n<Content-Type>\n<Content-Length>\n<path>?<query>";
 * - 400 when the request has another form (not a POST, no clientdata, a body that is no JSON object);
 * - 404 when the data file holds no answer for the payload;
 * - else 200 with that answer, gzip-encoded when the client accepts gzip.
 * The data file (stubs/data/resolver-payoffs.json) is a JSON array of answers (Result, PayloadPath,
 * ServiceId, Payoffs, optional ProductDetails), each found by its PayloadPath as the client sends it.
 */
package com.talbemex.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in resolver service; see the top of this file.
 */
public class ResolverServer {
    private static final String STEM = "/api/v2/payoffcpm/";

    private final String mUser;
    private final String mPassword;
    private final Map<String, byte[]> mAnswers = new HashMap<>();
    private HttpsServer mServer;

    public ResolverServer(String user, String password, File dataFile) throws IOException, JSONException {
        mUser = user;
        mPassword = password;
        JSONArray answers = new JSONArray(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        for (int i = 0; i < answers.length(); i++) {
            JSONObject answer = answers.getJSONObject(i);
            mAnswers.put(answer.getString("PayloadPath"), answer.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Listens on the loopback address at the given port (0: a free one) and gives the port back.
     */
    public int start(int port) throws IOException, GeneralSecurityException {
        char[] storePass = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
            keyStore.load(in, storePass);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, storePass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.createContext("/", this::handle);
        mServer.start();
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        Headers headers = exchange.getRequestHeaders();
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        int stem = path.indexOf(STEM);
        byte[] answer = null;
        int status;
        if (!isSigned(exchange.getRequestMethod(), headers, path + (query == null ? "" : "?" + query))) {
            status = 401;
        } else if (!"POST".equals(exchange.getRequestMethod()) || stem < 0 || query == null
                || !query.startsWith("clientdata=") || !isJsonObject(body)) {
            status = 400;
        } else if ((answer = mAnswers.get(path.substring(stem + STEM.length()))) == null) {
            status = 404;
        } else {
            status = 200;
        }

        if (answer == null) {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        String accepted = headers.getFirst("Accept-Encoding");
        if (accepted != null && accepted.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                out.write(answer);
            }
            answer = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private boolean isSigned(String method, Headers headers, String pathAndQuery) {
        String authorization = headers.getFirst("Authorization");
        int colon = authorization == null ? -1 : authorization.indexOf(':');
        if (colon < 0 || !mUser.equals(authorization.substring(0, colon))) {
            return false;
        }
        String stringToSign = method + "\n" + headers.getFirst("Date") + "\n" + headers.getFirst("Content-Type")
                + "\n" + headers.getFirst("Content-Length") + "\n" + pathAndQuery;
        try {
            Mac mac = Mac.getInstance("HmacSHA512");
            mac.init(new SecretKeySpec(mPassword.getBytes(StandardCharsets.UTF_8), "HmacSHA512"));
            byte[] expected = Base64.getEncoder().encode(mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8)));
            return MessageDigest.isEqual(expected, authorization.substring(colon + 1).getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    private static boolean isJsonObject(byte[] body) {
        try {
            new JSONObject(new String(body, StandardCharsets.UTF_8));
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Arguments: user password [port [data file]]; the port defaults to 0 (a free one), the data
     * file to stubs/data/resolver-payoffs.json.
     */
    public static void main(String[] args) throws Exception {
        int port = new ResolverServer(args[0], args[1], new File(args.length > 3 ? args[3] : "stubs/data/resolver-payoffs.json"))
                .start(args.length > 2 ? Integer.parseInt(args[2]) : 0);
        System.out.println("Resolver stand-in at https://127.0.0.1:" + port + "/");
    }
}
