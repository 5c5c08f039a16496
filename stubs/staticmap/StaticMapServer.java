// Stand-in for the static-map server (a map renderer that can't be had here): a small HTTP server
// on 127.0.0.1. The app's fixed map addresses reach it through Java's proxy settings, which start()
// points at it. A static-map request gets a plain PNG of the size that its size= and scale= ask;
// any other address gets 404. Every address asked is kept in requests.
package staticmap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

public class StaticMapServer {

    public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private static HttpServer server;

    /** Starts the server once and points http.proxyHost and http.proxyPort at it. */
    public static synchronized void start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", new HttpHandler() {
                public void handle(HttpExchange exchange) throws IOException {
                    URI uri = exchange.getRequestURI();
                    requests.add(uri.toString());
                    byte[] body = uri.getPath().equals("/maps/api/staticmap") ? render(uri.getQuery()) : null;
                    exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                    if (body != null) exchange.getResponseBody().write(body);
                    exchange.close();
                }
            });
            server.start();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    private static byte[] render(String query) throws IOException {
        int width = 0, height = 0, scale = 1;
        for (String param : query.split("&")) {
            if (param.startsWith("size=")) {
                String[] size = param.substring(5).split("x");
                width = Integer.parseInt(size[0]);
                height = Integer.parseInt(size[1]);
            } else if (param.startsWith("scale=")) {
                scale = Integer.parseInt(param.substring(6));
            }
        }
        BufferedImage image = new BufferedImage(width * scale, height * scale, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(new Color(0xD8E8C8));
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
