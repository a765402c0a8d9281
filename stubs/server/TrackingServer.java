package server;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the tracking server that receives the driver's positions. Run it with
 * java stubs/server/TrackingServer.java PORT. GET /position?id=..&latitude=..&longitude=.. prints
 * the position and answers 200, or 400 when latitude or longitude is missing or not a number.
 * Other paths get 404.
 */
public class TrackingServer {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getQuery();
            for (String pair : (raw == null ? "" : raw).split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            int status = 404;
            if (exchange.getRequestURI().getPath().equals("/position")) {
                try {
                    double latitude = Double.parseDouble(query.get("latitude"));
                    double longitude = Double.parseDouble(query.get("longitude"));
                    System.out.println("id=" + query.get("id") + " latitude=" + latitude + " longitude=" + longitude);
                    status = 200;
                } catch (NullPointerException | NumberFormatException e) {
                    status = 400;
                }
            }
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Tracking server on http://127.0.0.1:" + server.getAddress().getPort() + "/position");
    }
}
