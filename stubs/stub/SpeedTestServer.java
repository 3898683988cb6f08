/*
 * Serves HTTPS on loopback port 8080. Each path is appended to requests. The config path gives the
 * stub.client location, the servers path returns the file named by stub.servers, and randomNxN.jpg
 * returns N*N random bytes. upload.php reads the body and answers its size, and any other path
 * gets a 404 with no body.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the speed-test service, which these machines can't reach: HTTPS on port 8080 of
 * this machine. It answers the client's location (the setting stub.client, "lat,lon"), the server
 * list from the data file the setting stub.servers names, random files of N*N random bytes at any
 * folder's randomNxN.jpg, and reads what is posted to any folder's upload.php, answering its size.
 * Its key store (stub.keystore, stub.password) comes from the build.
 */
public class SpeedTestServer {
    public static final int PORT = 8080;
    private static final Pattern RANDOM_FILE = Pattern.compile(".*/random(\\d+)x(\\d+)\\.jpg");

    /**
     * The paths asked for, in order, so a run shows which server it used.
     */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private static HttpsServer server;

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] password = System.getProperty("stub.password").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", SpeedTestServer::answer);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        Matcher random = RANDOM_FILE.matcher(path);
        byte[] body;
        if (path.equals("/speedtest-config.php")) {
            String[] location = System.getProperty("stub.client").split(",");
            body = ("<settings><client lat=\"" + location[0] + "\" lon=\"" + location[1] + "\"/></settings>")
                    .getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/speedtest-servers-static.php")) {
            body = Files.readAllBytes(Paths.get(System.getProperty("stub.servers")));
        } else if (random.matches()) {
            body = new byte[Integer.parseInt(random.group(1)) * Integer.parseInt(random.group(2))];
            new Random().nextBytes(body);
        } else if (path.endsWith("/upload.php")) {
            long size = exchange.getRequestBody().transferTo(OutputStream.nullOutputStream());
            body = ("size=" + size).getBytes(StandardCharsets.UTF_8);
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
