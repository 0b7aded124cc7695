// Stand-in for the upload server the app posts to, which is not part of this repo. JDK only, loopback only.
// POST /api/upload parses the multipart form, stores each "files" part under its filename in DIR and
// answers 200 with JSON naming each stored file and its size; no "files" part or no multipart body: 400;
// any other path: 404. Start it with: java stubs/UploadServer.java PORT DIR
package com.zaldatec.uploader.stubs;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadServer {
    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
    }

    /** Serves on the loopback address at port (0: a free one) until stopped. */
    public static HttpServer start(int port, File dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/api/upload")) {
                upload(exchange, dir);
            } else {
                answer(exchange, 404, "{\"error\":\"Not found\"}");
            }
        });
        server.start();
        return server;
    }

    private static void upload(HttpExchange exchange, File dir) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0 || !type.startsWith("multipart/form-data")) {
            answer(exchange, 400, "{\"error\":\"Expected a multipart/form-data body\"}");
            return;
        }
        String delimiter = "\r\n--" + type.substring(at + 9).split(";")[0].replace("\"", "");
        String body = "\r\n" + new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);
        String[] parts = body.split(Pattern.quote(delimiter));
        StringBuilder stored = new StringBuilder();
        for (int i = 1; i < parts.length && !parts[i].startsWith("--"); i++) {
            int end = parts[i].indexOf("\r\n\r\n");
            if (end < 0) continue;
            String headers = parts[i].substring(0, end);
            Matcher name = NAME.matcher(headers);
            Matcher filename = FILENAME.matcher(headers);
            if (!name.find() || !name.group(1).equals("files") || !filename.find()) continue;
            String file = new File(new String(filename.group(1).getBytes(ISO_8859_1), UTF_8)).getName();
            byte[] content = parts[i].substring(end + 4).getBytes(ISO_8859_1);
            Files.write(new File(dir, file).toPath(), content);
            stored.append(stored.length() == 0 ? "" : ",").append("{\"name\":\"")
                .append(file.replace("\\", "\\\\").replace("\"", "\\\"")).append("\",\"size\":").append(content.length).append('}');
        }
        if (stored.length() == 0) {
            answer(exchange, 400, "{\"error\":\"No \\\"files\\\" part in the form\"}");
        } else {
            answer(exchange, 200, "{\"files\":[" + stored + "]}");
        }
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
