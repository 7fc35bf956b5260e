// A stand-in for TMDb's web API, used by this app here in place of the real service, which can't
// be reached. It serves, from movies.tsv beside it, only the calls the app makes: movie/popular,
// movie/top_rated, movie/{id}/videos and movie/{id}/reviews under /3/, and images at
// /{size}/{name}, a plain JPEG of one colour per name, made when asked.
// Run it on its own from the project folder: java stubs/tmdb/TmdbStub.java PORT
package tmdb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class TmdbStub {

    private static final int PAGE_SIZE = 20;
    private static final String NOT_FOUND =
            "{\"status_code\":34,\"status_message\":\"The resource you requested could not be found.\",\"success\":false}";
    private static final String NO_KEY =
            "{\"status_code\":7,\"status_message\":\"Invalid API key: You must be granted a valid key.\",\"success\":false}";

    private final List<String[]> movies = new ArrayList<>();
    private final Map<String, List<String>> videos = new HashMap<>();
    private final Map<String, List<String>> reviews = new HashMap<>();

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("TMDb stand-in on http://127.0.0.1:" + args[0] + "/");
    }

    /** Starts the server on 127.0.0.1 at the port (0 for a free one); read it from getAddress(). */
    public static HttpServer start(int port) throws IOException {
        TmdbStub stub = new TmdbStub();
        for (String line : Files.readAllLines(Paths.get("stubs/tmdb/movies.tsv"), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t", -1);
            if ("movie".equals(f[0])) {
                stub.movies.add(f);
            } else if ("video".equals(f[0])) {
                // Every video here is a YouTube trailer whose id is its key with v in front;
                // TMDb's videos also come from other sites and in other types, such as teasers and
                // clips.
                stub.videos.computeIfAbsent(f[1], k -> new ArrayList<>()).add(String.format(
                        "{\"id\":\"v%s\",\"key\":%s,\"name\":%s,\"site\":\"YouTube\",\"type\":\"Trailer\"}",
                        f[2], quote(f[2]), quote(f[3])));
            } else if ("review".equals(f[0])) {
                stub.reviews.computeIfAbsent(f[1], k -> new ArrayList<>()).add(String.format(
                        "{\"id\":\"r%s%s\",\"author\":%s,\"content\":%s}", f[1], f[2], quote(f[2]), quote(f[3])));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", stub::handle);
        server.start();
        return server;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String movieJson(String[] f) {
        // Results carry only these nine fields, where TMDb's movie lists also give others such as
        // genre_ids and original_title.
        return String.format("{\"id\":%s,\"title\":%s,\"poster_path\":%s,\"backdrop_path\":%s,\"release_date\":%s,"
                        + "\"vote_average\":%s,\"vote_count\":%s,\"popularity\":%s,\"overview\":%s}",
                f[1], quote(f[2]), quote(f[3]), f[4].isEmpty() ? "null" : quote(f[4]), quote(f[5]),
                f[6], f[7], f[8], quote(f[9]));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String[] parts = path.split("/");
        byte[] image = parts.length == 3 ? image(parts[1], parts[2]) : null;
        if (path.startsWith("/3/")) {
            // Any non-empty api_key is accepted here, unlike TMDb, which answers an unknown key
            // with this status 7 body.
            if (query.getOrDefault("api_key", "").isEmpty()) {
                send(exchange, 401, "application/json", NO_KEY.getBytes(StandardCharsets.UTF_8));
            } else {
                String body = api(parts, query);
                send(exchange, body == null ? 404 : 200, "application/json",
                        (body == null ? NOT_FOUND : body).getBytes(StandardCharsets.UTF_8));
            }
        } else if (image != null) {
            send(exchange, 200, "image/jpeg", image);
        } else {
            send(exchange, 404, "application/json", NOT_FOUND.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** parts: "", "3", "movie", then "popular" or "top_rated", or an id and "videos" or "reviews". */
    private String api(String[] parts, Map<String, String> query) {
        if (parts.length == 4 && "movie".equals(parts[2])
                && ("popular".equals(parts[3]) || "top_rated".equals(parts[3]))) {
            List<String[]> sorted = new ArrayList<>(movies);
            sorted.sort(Comparator.comparingDouble(
                    (String[] f) -> -Double.parseDouble("popular".equals(parts[3]) ? f[8] : f[6])));
            int page;
            try {
                page = Integer.parseInt(query.getOrDefault("page", "1"));
            } catch (NumberFormatException e) {
                return null;
            }
            List<String> results = new ArrayList<>();
            for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < Math.min(page * PAGE_SIZE, sorted.size()); i++) {
                results.add(movieJson(sorted.get(i)));
            }
            return String.format("{\"page\":%d,\"results\":[%s],\"total_pages\":%d,\"total_results\":%d}", page,
                    String.join(",", results), (sorted.size() + PAGE_SIZE - 1) / PAGE_SIZE, sorted.size());
        }
        if (parts.length == 5 && "movie".equals(parts[2]) && movies.stream().anyMatch(f -> f[1].equals(parts[3]))) {
            List<String> results = ("videos".equals(parts[4]) ? videos : reviews).getOrDefault(parts[3], new ArrayList<>());
            if ("videos".equals(parts[4])) {
                return String.format("{\"id\":%s,\"results\":[%s]}", parts[3], String.join(",", results));
            } else if ("reviews".equals(parts[4])) {
                // Reviews always come back as one page and the page parameter is ignored, unlike
                // TMDb, which pages them.
                return String.format("{\"id\":%s,\"page\":1,\"results\":[%s],\"total_pages\":1,\"total_results\":%d}",
                        parts[3], String.join(",", results), results.size());
            }
        }
        return null;
    }

    /** A JPEG of the size's width, at the poster (2:3) or backdrop (16:9) ratio, or null. */
    private byte[] image(String size, String name) throws IOException {
        if (!size.matches("w(92|154|185|300|342|500|780|1280)|original")) {
            return null;
        }
        for (String[] f : movies) {
            boolean poster = ("/" + name).equals(f[3]);
            if (poster || ("/" + name).equals(f[4])) {
                // original has a fixed width here, 2000 for posters and 3840 for backdrops, where
                // TMDb serves each image at its uploaded size.
                int width = "original".equals(size) ? (poster ? 2000 : 3840) : Integer.parseInt(size.substring(1));
                BufferedImage image = new BufferedImage(width, poster ? width * 3 / 2 : width * 9 / 16,
                        BufferedImage.TYPE_INT_RGB);
                Graphics graphics = image.getGraphics();
                graphics.setColor(Color.getHSBColor((name.hashCode() & 0xffff) / 65536f, 0.6f, 0.8f));
                graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(image, "jpg", out);
                return out.toByteArray();
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
