/*
 * Stand-in for the ad service, which cannot be reached from here: a plain HTTP server on the
 * JDK's own server that the library's AdFetcher, AdStore and VDOActivity talk to, found through
 * the elmelia.server setting. It is not the real ad service.
 *
 * Start: java stubs/AdServer.java [port]   (default 8700)
 *
 * GET /ads?key=K        the ad list for a non-empty key (403 for an empty one): the refresh
 *                       interval and display time in ms, three banners and one video ad, each
 *                       with its link and its tracking addresses (tvi impression, tcl click)
 * GET /image/ID.png     the banner's image: a solid-colour PNG placeholder, one colour a banner
 * GET /video/ID.mp4     the video ad's address: placeholder bytes, not a playable video
 * GET /track?ad=&event= prints which ad had which event
 * GET /link/ID          the page an ad's link opens
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public class AdServer {
    static final int REFRESH_MS = 2000;
    static final String[] BANNERS = {"b1", "b2", "b3"};
    static final Color[] COLOURS = {new Color(0xD32F2F), new Color(0x1976D2), new Color(0x388E3C)};

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8700;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/ads", AdServer::ads);
        server.createContext("/image/", exchange -> send(exchange, 200, "image/png", image(id(exchange))));
        server.createContext("/video/", exchange -> send(exchange, 200, "video/mp4",
                ("placeholder video " + id(exchange)).getBytes(StandardCharsets.UTF_8)));
        server.createContext("/track", exchange -> {
            Map<String, String> query = query(exchange);
            System.out.println("ad server: " + query.get("event") + " for ad " + query.get("ad"));
            send(exchange, 200, "text/plain", new byte[0]);
        });
        server.createContext("/link/", exchange -> send(exchange, 200, "text/html",
                ("<html><body>Ad " + id(exchange) + "</body></html>").getBytes(StandardCharsets.UTF_8)));
        server.start();
        System.out.println("ad server: listening on http://localhost:" + port);
    }

    static void ads(HttpExchange exchange) throws IOException {
        String key = query(exchange).get("key");
        if (key == null || key.isEmpty()) {
            System.out.println("ad server: refused an ad list request without a key");
            send(exchange, 403, "text/plain", "no key".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        StringBuilder json = new StringBuilder("{\"refreshInterval\":" + REFRESH_MS + ",\"ads\":[");
        for (String id : BANNERS) {
            json.append(ad(base, id, 44294)).append(",\"image\":\"").append(base).append("/image/").append(id)
                    .append(".png\",\"displayTime\":").append(REFRESH_MS).append("},");
        }
        json.append(ad(base, "v1", 44290)).append(",\"video\":\"").append(base).append("/video/v1.mp4\"}]}");
        System.out.println("ad server: ad list for key " + key);
        send(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    // The members every ad has, left open for the type's own.
    static String ad(String base, String id, int type) {
        return "{\"id\":\"" + id + "\",\"type\":" + type + ",\"link\":\"" + base + "/link/" + id + "\""
                + ",\"tvi\":\"" + base + "/track?ad=" + id + "&event=tvi\""
                + ",\"tcl\":\"" + base + "/track?ad=" + id + "&event=tcl\"";
    }

    static byte[] image(String id) throws IOException {
        int index = 0;
        while (index < BANNERS.length - 1 && !id.startsWith(BANNERS[index])) {
            index++;
        }
        BufferedImage image = new BufferedImage(320, 48, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(COLOURS[index]);
        g.fillRect(0, 0, 320, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static String id(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
