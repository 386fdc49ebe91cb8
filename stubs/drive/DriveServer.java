// Stand-in for the Google Drive v3 server, which can't be reached here. A small HTTP server on
// 127.0.0.1 at a free port that keeps its files in memory and serves what DriveSyncHelper asks
// through the Drive client: files.list, files.get (metadata, or the content with alt=media),
// files.create and files.update with a resumable media upload. Start it with DriveServer.start()
// and point Drive.Builder's setRootUrl at rootUrl().
package drive;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class DriveServer {

    private static final String FILES = "/drive/v3/files";
    private static final String UPLOADS = "/upload/drive/v3/files";

    private final HttpServer server;
    private final Map<String, JsonObject> files = new LinkedHashMap<>();
    private final Map<String, byte[]> contents = new HashMap<>();
    /** upload id -> id of the file that the upload writes */
    private final Map<String, String> uploads = new HashMap<>();
    private int lastId = 0;

    private DriveServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    public static DriveServer start() throws IOException {
        DriveServer drive = new DriveServer();
        drive.server.start();
        return drive;
    }

    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static void sendJson(HttpExchange exchange, JsonObject json) throws IOException {
        send(exchange, 200, json.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (override != null) method = override;
        // media downloads come under /download/
        String path = exchange.getRequestURI().getPath().replaceFirst("^/download/", "/");
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        byte[] body = in.readAllBytes();

        // The whole body is taken as the complete content and Content-Range is ignored, unlike
        // Drive, which takes resumable content in chunks and answers 308 until the last one.
        if (path.startsWith(UPLOADS) && query.containsKey("upload_id") && method.equals("PUT")) {
            // the content of a resumable upload, sent whole
            String id = uploads.remove(query.get("upload_id"));
            contents.put(id, body);
            sendJson(exchange, files.get(id));
        } else if (path.startsWith(UPLOADS) && (method.equals("POST") || method.equals("PATCH"))) {
            // starts a resumable upload: POST creates the file, PATCH updates files/{id}
            String id = path.length() > UPLOADS.length() ? path.substring(UPLOADS.length() + 1) : null;
            JsonObject metadata = body.length == 0 ? new JsonObject()
                    : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            if (id == null) {
                id = String.valueOf(++lastId);
                metadata.addProperty("kind", "drive#file");
                metadata.addProperty("id", id);
                files.put(id, metadata);
                contents.put(id, new byte[0]);
            } else if (files.containsKey(id)) {
                for (Map.Entry<String, com.google.gson.JsonElement> field : metadata.entrySet()) files.get(id).add(field.getKey(), field.getValue());
            } else {
                send(exchange, 404, new byte[0], "text/plain");
                return;
            }
            String uploadId = "upload" + id + "-" + uploads.size();
            uploads.put(uploadId, id);
            exchange.getResponseHeaders().add("Location", rootUrl() + UPLOADS.substring(1) + "?uploadType=resumable&upload_id=" + uploadId);
            send(exchange, 200, new byte[0], "text/plain");
        } else if (path.equals(FILES) && method.equals("GET")) {
            JsonArray list = new JsonArray();
            for (JsonObject file : files.values()) list.add(file);
            JsonObject fileList = new JsonObject();
            fileList.addProperty("kind", "drive#fileList");
            fileList.add("files", list);
            sendJson(exchange, fileList);
        } else if (path.startsWith(FILES + "/") && method.equals("GET") && files.containsKey(path.substring(FILES.length() + 1))) {
            String id = path.substring(FILES.length() + 1);
            if ("media".equals(query.get("alt"))) send(exchange, 200, contents.get(id), "text/plain");
            else sendJson(exchange, files.get(id));
        } else {
            // Any other request, DELETE included, gets an empty 404, whereas Drive supports
            // files.delete.
            send(exchange, 404, new byte[0], "text/plain");
        }
    }
}
