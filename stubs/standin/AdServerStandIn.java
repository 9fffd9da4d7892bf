/*
 * Stand-in for the ad servers the library talks to, ad services that are not rebuilt here: the
 * config, impression and click endpoints of api.brivelor.com and api-jp.brivelor.com (HTTPS on
 * 127.0.0.1:443), Amobee's ad request and Leadbolt's ad script (HTTP on 127.0.0.1:80).
 * stubs/hosts points the host names at this machine; the TLS key is the one the build writes to
 * the test JVM's trust store.
 * Tests and the example start it in-process. Not shipped in the library jar.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AdServerStandIn {
    /** One request as the stand-in received it. */
    public static class Request {
        public final String host;
        public final String path;
        public final String query;
        public final String appId;

        Request(String host, String path, String query, String appId) {
            this.host = host;
            this.path = path;
            this.query = query;
            this.appId = appId;
        }
    }

    private final Path configDir;
    private final List<Request> requests = new ArrayList<Request>();
    private HttpsServer adServer;
    private HttpServer amobeeServer;

    /** Answers the config of app id X from configDir/X.json. */
    public AdServerStandIn(Path configDir) {
        this.configDir = configDir;
    }

    public void start() throws Exception {
        String store = System.getProperty("javax.net.ssl.trustStore");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        adServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        adServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        adServer.createContext("/app/ad/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String appId = exchange.getRequestHeaders().getFirst("app-id");
                String appKey = exchange.getRequestHeaders().getFirst("app-key");
                byte[] body = new byte[0];
                int status = 404;
                switch (exchange.getRequestURI().getPath()) {
                case "/app/ad/getInfo":
                    Path config = configDir.resolve(appId + ".json");
                    if (appId != null && appKey != null && Files.isRegularFile(config)) {
                        body = Files.readAllBytes(config);
                        status = 200;
                    }
                    break;
                case "/app/ad/exmet":
                case "/app/ad/exclick":
                    status = 200;
                    break;
                }
                answer(exchange, appId, status, body);
            }
        });
        amobeeServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        amobeeServer.createContext("/upsteed/wap/adrequest", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String space = "";
                String query = exchange.getRequestURI().getQuery();
                for (String parameter : (query == null ? "" : query).split("&")) {
                    if (parameter.startsWith("as=")) {
                        space = parameter.substring(3);
                    }
                }
                if (space.isEmpty()) {
                    exchange.getResponseHeaders().add("Amobee-Status", "no ad space");
                    answer(exchange, null, 404, new byte[0]);
                } else {
                    String html = "<a href=\"http://rrmprod.amobee.com/click?as=" + space + "\">Ad of space " + space + "</a>";
                    answer(exchange, null, 200, html.getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        amobeeServer.createContext("/show_app_ad.js", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String section = exchange.getRequestURI().getQuery().replaceFirst("^section_id=", "");
                answer(exchange, null, 200, ("document.write('Ad of section " + section + "');").getBytes(StandardCharsets.UTF_8));
            }
        });
        adServer.start();
        amobeeServer.start();
    }

    public void stop() {
        adServer.stop(0);
        amobeeServer.stop(0);
    }

    /** The requests received so far, oldest first. */
    public synchronized List<Request> getRequests() {
        return new ArrayList<Request>(requests);
    }

    private void answer(HttpExchange exchange, String appId, int status, byte[] body) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        Request request = new Request(host, exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(), appId);
        synchronized (this) {
            requests.add(request);
        }
        System.out.println("stand-in: " + host + request.path + "?" + request.query + " app-id=" + appId + " -> " + status);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
