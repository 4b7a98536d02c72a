// Stand-in for the remote collector: prints each event posted to it as a JSON line.
// Arguments: port, receiver uuid, api key, and for HTTPS a PKCS12 keystore and its password.
package collector;

import com.lanretro.lib.util.Json;

import com.sun.net.httpserver.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import org.apache.http.ssl.SSLContexts;

public class CollectorStub {

    public final List<Object> events = new CopyOnWriteArrayList<>();

    private final HttpServer server;

    public CollectorStub(int port, String receiverUuid, String apiKey, String keystore, String password) throws Exception {
        InetSocketAddress address = new InetSocketAddress("localhost", port);
        if (keystore == null) {
            server = HttpServer.create(address, 0);
        } else {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(
                    SSLContexts.custom().loadKeyMaterial(new File(keystore), password.toCharArray(), password.toCharArray()).build()));
            server = https;
        }
        server.createContext("/", exchange -> {
            int status = 200;
            if (!exchange.getRequestURI().getPath().equals("/r3_epmp_i/dx/col-icdx/" + receiverUuid + "/events")) {
                status = 404;
            } else if (!("Basic " + apiKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
            } else {
                Object json = Json.read(new GZIPInputStream(exchange.getRequestBody()).readAllBytes());
                for (Object event : json instanceof List ? (List<?>) json : List.of(json)) {
                    System.out.println(new String(Json.toBytes(event)));
                    events.add(event);
                }
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        new CollectorStub(Integer.parseInt(args[0]), args[1], args[2], args.length > 4 ? args[3] : null, args.length > 4 ? args[4] : null);
        System.err.println("Collector listening on localhost:" + args[0]);
    }
}
