/*
 * Held content wins over the folder's file of the same name. A .php path with neither answers 200
 * with an empty body, and any other missing path answers 404. A POST's nid is read from the query
 * string, not the body. A URL-encoded pair with an empty name or no '=' is dropped.
 */
package com.jalmevia.missouri.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's web API server, on localhost: it answers what the app calls from the
 * files it holds (stubs/host/api): {@code get_NAME.php} answers NAME.json, any other path the file
 * of that name (the art images). Every POST is kept with its path, nid, form fields and uploaded
 * files, in order, for a test to read. Start by hand: {@code ApiServer PORT}.
 */
public class ApiServer {

    /** One POST the server received. */
    public static class Request {
        public final String path;
        public final String nid;
        public final Map<String, String> fields = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();

        Request(String path, String nid) {
            this.path = path;
            this.nid = nid;
        }
    }

    private static final Pattern GETTER = Pattern.compile("(?:.*/)?get_(\\w+)\\.php");
    private static final Pattern NID = Pattern.compile("(?:^|&)nid=([^&]*)");
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    private final HttpServer server;
    private final File folder;
    private final Map<String, byte[]> held = new ConcurrentHashMap<>();
    private final List<Request> received = new CopyOnWriteArrayList<>();

    public ApiServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new ApiServer(Integer.parseInt(args[0]), new File("stubs/host/api"));
        System.out.println("API server stand-in on http://localhost:" + args[0] + "/");
    }

    /** Holds new content under a file name, in place of the file's. */
    public void hold(String name, String content) {
        held.put(name, content.getBytes(StandardCharsets.UTF_8));
    }

    /** The POSTs received so far whose path ends with the given endpoint. */
    public List<Request> received(String endpoint) {
        List<Request> requests = new ArrayList<>();
        for (Request request : received) {
            if (request.path.endsWith(endpoint)) requests.add(request);
        }
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (exchange.getRequestMethod().equals("POST")) {
            received.add(parse(exchange, path));
        }
        String name = path.substring(1);
        Matcher getter = GETTER.matcher(name);
        if (getter.matches()) name = getter.group(1) + ".json";
        byte[] answer = held.get(name);
        File file = new File(folder, name);
        if (answer == null && file.isFile()) answer = Files.readAllBytes(file.toPath());
        if (answer == null && !path.endsWith(".php")) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        if (answer == null) answer = new byte[0];
        exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static Request parse(HttpExchange exchange, String path) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        Matcher nid = NID.matcher(query == null ? "" : query);
        Request request = new Request(path, nid.find() ? URLDecoder.decode(nid.group(1), StandardCharsets.UTF_8) : null);
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = BOUNDARY.matcher(type);
        if (type.startsWith("multipart/") && boundary.find()) {
            // Byte for byte: ISO-8859-1 maps each byte to one char and back.
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split(Pattern.quote("--" + boundary.group(1)))) {
                int headerEnd = part.indexOf("\r\n\r\n");
                Matcher name = PART_NAME.matcher(part);
                if (headerEnd < 0 || !name.find() || name.start() > headerEnd) continue;
                byte[] content = part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                if (part.substring(0, headerEnd).contains("filename=")) {
                    request.files.put(name.group(1), content);
                } else {
                    request.fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
        } else {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    request.fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return request;
    }
}
