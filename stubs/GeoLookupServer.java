/*
 * A stand-in for the geo-lookup service that the library asks (GET /ipcity.php), which can't be
 * had here. It knows only the addresses given to it, each with a country code, and answers
 * {"gdpr":1} for a country in the EEA, {"gdpr":0} for any other, and 404 for an unknown address.
 * Start: java stubs/GeoLookupServer.java PORT ADDRESS=COUNTRY ...   (listens on 127.0.0.1)
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GeoLookupServer {
    private static final Set<String> EEA = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE",
            "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "IS", "LI", "NO"));

    public static HttpServer start(int port, String... table) throws IOException {
        Map<String, String> countries = new HashMap<>();
        for (String entry : table) {
            String[] pair = entry.split("=", 2);
            countries.put(pair[0], pair[1].toUpperCase());
        }
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ipcity.php", exchange -> {
            String country = countries.get(
                    exchange.getRemoteAddress().getAddress().getHostAddress());
            if (country == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = ("{\"gdpr\":" + (EEA.contains(country) ? 1 : 0) + "}")
                        .getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]),
                Arrays.copyOfRange(args, 1, args.length));
        System.out.println("geo-lookup stand-in on http://127.0.0.1:"
                + server.getAddress().getPort() + "/ipcity.php");
    }
}
