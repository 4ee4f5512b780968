// Stand-in for the show service, which can't be had here: a small HTTP server on 127.0.0.1 that
// answers the app's requests from a folder DIR/CLIENT_KEY/SHOW_KEY/ holding show.sqlite, sync/N.sql
// files and the show's public files (hotspot/BOOTH.png).
//
// Run: java stubs/ShowServer.java DIR PORT
// POST .../mobile_services_ios7.cfc?...&client_key=K with show_key and sync_number: a zip of
// show.sqlite for sync_number -1, else of one SQL text made of the sync files numbered above it.
// GET /K/SHOW/PATH: the file DIR/K/SHOW/PATH. Anything unknown: 404.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ShowServer {
    private static File root;

    public static void main(String[] args) throws IOException {
        root = new File(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/", ShowServer::handle);
        server.start();
        System.out.println("Show service stand-in on http://127.0.0.1:" + args[1] + " serving " + root);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            if ("POST".equals(exchange.getRequestMethod())) {
                Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String clientKey = parse(exchange.getRequestURI().getRawQuery()).get("client_key");
                File show = new File(new File(root, String.valueOf(clientKey)), String.valueOf(form.get("show_key")));
                int syncNumber = Integer.parseInt(form.getOrDefault("sync_number", "-1"));
                if (!show.isDirectory()) {
                    send(exchange, 404, new byte[0]);
                } else if (syncNumber < 0) {
                    send(exchange, 200, zip("show.sqlite", Files.readAllBytes(new File(show, "show.sqlite").toPath())));
                } else {
                    send(exchange, 200, zip("sync.sql", syncAfter(new File(show, "sync"), syncNumber)));
                }
            } else {
                File file = new File(root, exchange.getRequestURI().getPath());
                send(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            send(exchange, 404, new byte[0]);
        }
    }

    /** The sync files numbered above syncNumber, in numeric order, as one SQL text. */
    private static byte[] syncAfter(File folder, int syncNumber) throws IOException {
        ByteArrayOutputStream sql = new ByteArrayOutputStream();
        File[] files = folder.listFiles((dir, name) -> name.matches("\\d+\\.sql"));
        int[] numbers = files == null ? new int[0]
                : Arrays.stream(files).mapToInt(f -> Integer.parseInt(f.getName().replace(".sql", ""))).sorted().toArray();
        for (int number : numbers) {
            if (number > syncNumber) {
                sql.write(Files.readAllBytes(new File(folder, number + ".sql").toPath()));
                sql.write('\n');
            }
        }
        return sql.toByteArray();
    }

    private static byte[] zip(String name, byte[] content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content);
        }
        return bytes.toByteArray();
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> values = new HashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            String[] keyValue = pair.split("=", 2);
            values.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
