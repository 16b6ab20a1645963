// Stand-in for the service's hosts, which can't be reached here: one HTTP server on 127.0.0.1.
package standin;

import com.bratavia.wateratmrechargebluetooth.helper.ServerConnection;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Stand-in for the hosts that the app calls, which can't be reached here: one HTTP server on
 * 127.0.0.1 that serves login.php (SignInStandIn) and recharge.php and recharge_service.php
 * (BackEndStandIn) at the paths the app uses, and points the app's server setting (the system
 * property wateratm.server) at itself while it runs.
 */
public class StandInServer {
    public final SignInStandIn signIn = new SignInStandIn();
    public final BackEndStandIn backEnd = new BackEndStandIn();
    private final HttpServer server;

    public StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/android/login.php", signIn);
        server.createContext("/android/recharge.php", backEnd.recharge);
        server.createContext("/recharge_service.php", backEnd.upload);
        server.start();
        System.setProperty(ServerConnection.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    public void stop() {
        System.clearProperty(ServerConnection.SERVER_PROPERTY);
        server.stop(0);
    }

    /** The server payload encoding that Comparator.decompare reads: Base64 of GZIP of UTF-8 JSON. */
    static String encode(JSONObject payload) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(payload.toString().getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    static String body(HttpExchange exchange) throws IOException {
        return new String(IOUtils.toByteArray(exchange.getRequestBody()), StandardCharsets.UTF_8);
    }

    static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body(exchange).split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                fields.put(URLDecoder.decode(nameValue[0], "UTF-8"), URLDecoder.decode(nameValue[1], "UTF-8"));
            }
        }
        return fields;
    }

    static void answer(HttpExchange exchange, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
