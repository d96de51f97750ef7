/*
 * Stand-in for the search service that ApiManager calls, which can't be reached here. On 127.0.0.1
 * it looks for data's options.query among the words of catalogue.tsv's items and answers a page at
 * a time as PinterestResult reads it, with a token for the next page (END after the last). It
 * serves each item's image, a PNG in the item's colour.
 */
package searchstub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public class SearchStub {
    public static final int PAGE_SIZE = 4;
    public static final String END = "-end-";

    private final List<String[]> catalogue = new ArrayList<>();
    private final HttpServer server;

    /** Port 0 takes a free one. */
    public SearchStub(int port) throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/server/searchstub/catalogue.tsv"))) {
            catalogue.add(line.split("\t"));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        try {
            if (path.matches("/images/\\d+\\.png")) {
                BufferedImage image = new BufferedImage(240, 160, BufferedImage.TYPE_INT_RGB);
                Graphics2D graphics = image.createGraphics();
                graphics.setColor(Color.decode(catalogue.get(Integer.parseInt(path.replaceAll("\\D", "")))[2]));
                graphics.fillRect(0, 0, 240, 160);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                body = png.toByteArray();
            } else if (path.equals("/resource/SearchResource/get/")) {
                body = search(exchange).getBytes(StandardCharsets.UTF_8);
            } else {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
        } catch (RuntimeException e) {
            exchange.sendResponseHeaders(400, -1);
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String search(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] keyValue = pair.split("=", 2);
            params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
        }
        JsonObject options = JsonParser.parseString(params.get("data")).getAsJsonObject().getAsJsonObject("options");
        String query = options.get("query").getAsString().toLowerCase();
        String token = options.has("bookmarks") ? options.getAsJsonArray("bookmarks").get(0).getAsString() : "0";
        List<Integer> found = new ArrayList<>();
        for (int i = 0; i < catalogue.size(); i++) {
            if (Arrays.asList(catalogue.get(i)[0].toLowerCase().split(" ")).contains(query)) {
                found.add(i);
            }
        }
        int from = token.equals(END) ? found.size() : Integer.parseInt(token) * PAGE_SIZE;
        int to = Math.min(found.size(), from + PAGE_SIZE);

        String host = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        List<Object> data = new ArrayList<>();
        for (int i : found.subList(from, to)) {
            String[] item = catalogue.get(i);
            Map<String, Object> image = Map.of("url", host + "images/" + i + ".png", "width", 240, "height", 160);
            data.add(Map.of("images", Map.of("736x", image), "link", "http://" + item[1] + "/" + i,
                    "domain", item[1], "grid_description", item[0]));
        }
        String next = to < found.size() ? "" + to / PAGE_SIZE : END;
        return new Gson().toJson(Map.of("resource_data_cache", List.of(Map.of("data", data)),
                "resource", Map.of("options", Map.of("bookmarks", List.of(next)))));
    }
}
