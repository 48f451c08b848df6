/*
 * A stand-in for the tracking server (https://api.linktracker.example), which can't be had here:
 * just what the library's calls need, for its tests and example. It listens on 127.0.0.1:443 with
 * the self-signed certificate in stubs/linktracker.p12; stubs/hosts and the trust store settings in
 * pom.xml point the library's fixed host at it.
 *
 * Start it from the project's root:  java stubs/TrackingServer.java [PATH=CAMPAIGN,APP,LOCATION ...]
 *
 *   GET /link/buy/android/APP  302 to market://details?id=APP; campaign "buy-" + the pubID
 *   GET PATH (given above)     302 to LOCATION, with that campaign and app
 *   any other GET              404
 *   POST /log/hops             200; prints the report's fields, decoded, on one line
 *
 * Each redirect carries MiteNor-CampaignID, MiteNor-AppID and a new MiteNor-ClickID. Every request
 * is printed too.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TrackingServer {
    static final String BUY_PATH = "/link/buy/android/";
    static final Map<String, String[]> campaigns = new HashMap<>();
    static final AtomicLong clicks = new AtomicLong();

    public static void main(String[] args) throws Exception {
        for(String arg : args) {
            int eq = arg.indexOf('=');
            campaigns.put(arg.substring(0, eq), arg.substring(eq + 1).split(",", 3));
        }

        char[] password = "linktracker".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try(InputStream in = new FileInputStream("stubs/linktracker.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", TrackingServer::handle);
        server.start();
        System.out.println("tracking server stand-in listening on https://api.linktracker.example (127.0.0.1:443)");
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        if("POST".equals(exchange.getRequestMethod()) && "/log/hops".equals(path)) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("report: " + decode(body));
            exchange.sendResponseHeaders(200, -1);
        } else if(path.startsWith(BUY_PATH) && path.length() > BUY_PATH.length()) {
            String app = path.substring(BUY_PATH.length());
            redirect(exchange, "buy-" + decode(query).get("pubID"), app, "market://details?id=" + app);
        } else if(campaigns.containsKey(path)) {
            String[] campaign = campaigns.get(path);
            redirect(exchange, campaign[0], campaign[1], campaign[2]);
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
    }

    static void redirect(HttpExchange exchange, String campaign, String app, String location) throws IOException {
        exchange.getResponseHeaders().add("MiteNor-CampaignID", campaign);
        exchange.getResponseHeaders().add("MiteNor-AppID", app);
        exchange.getResponseHeaders().add("MiteNor-ClickID", "click-" + clicks.incrementAndGet());
        exchange.getResponseHeaders().add("Location", location);
        exchange.sendResponseHeaders(302, -1);
    }

    /** Form fields in their order; a repeated field is kept as "a, b". */
    static Map<String, String> decode(String form) {
        Map<String, String> fields = new LinkedHashMap<>();
        if(form != null && !form.isEmpty()) {
            for(String pair : form.split("&")) {
                String[] kv = pair.split("=", 2);
                String value = URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8);
                fields.merge(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), value, (a, b) -> a + ", " + b);
            }
        }
        return fields;
    }
}
