/*
 * Stand-in for Google Drive's REST API (v3), which can't be had here. It serves only what the
 * app's GoogleDriveREST calls (listing by parent and name, folders, resumable uploads, downloads,
 * deletions, moves and the storage size) and keeps real files and folders under a folder of this
 * machine, the Drive's "root" being that folder. It is not Google Drive: any bearer token is
 * taken, and there is no paging, trash, sharing or revision.
 */
package drive;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DriveStub {
    private static final String FOLDER = "application/vnd.google-apps.folder";
    /** The size the stand-in reports for its Drive: 15 GiB. */
    private static final long LIMIT = 15L * 1024 * 1024 * 1024;
    private static final Pattern PARENT = Pattern.compile("'((?:[^'\\\\]|\\\\.)*)' in parents");
    private static final Pattern NAME = Pattern.compile("name = '((?:[^'\\\\]|\\\\.)*)'");
    private static final Pattern RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");

    private final HttpServer server;
    private final File storage;
    private final Map<String, Node> nodes = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private int nextId = 1;
    /** The Content-Range of every upload chunk received, oldest first. */
    public final List<String> contentRanges = Collections.synchronizedList(new ArrayList<>());
    private int cutAfterChunks = -1;
    private Runnable onCut;

    private static class Node {
        String id, name, parent;
        boolean folder;
    }

    private static class Session {
        Node target;
        String name, parent;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    }

    public DriveStub(File storage) throws IOException {
        this.storage = storage;
        if (!storage.isDirectory() && !storage.mkdirs())
            throw new IOException("Cannot create " + storage);
        Node root = new Node();
        root.id = "root";
        root.folder = true;
        nodes.put(root.id, root);
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException | JSONException e) {
                send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The real file or folder at a Drive path such as "MyFiles/DCIM/a.jpg". */
    public File file(String path) {
        return new File(storage, path);
    }

    /** Puts a file into the folder at a Drive path, as a user does on Drive's own pages. */
    public synchronized void addFile(String folderPath, String name, byte[] content) throws IOException {
        Node folder = nodes.get("root");
        for (String folderName : folderPath.split("/")) {
            String parentId = folder.id;
            for (Node node : nodes.values()) {
                if (parentId.equals(node.parent) && node.name.equals(folderName))
                    folder = node;
            }
        }
        Files.write(disk(create(folder.id, name, false)).toPath(), content);
    }

    /** After this many more chunks, the next chunk is refused once and onCut runs. */
    public synchronized void cutUploadAfter(int chunks, Runnable onCut) {
        this.cutAfterChunks = chunks;
        this.onCut = onCut;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException, JSONException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ") || authorization.length() == 7) {
            send(exchange, 401, new byte[0]);
            return;
        }
        String method = exchange.getRequestHeaders().containsKey("X-HTTP-Method-Override")
                ? exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override") : exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();

        if (path.equals("/drive/v3/about") && method.equals("GET")) {
            json(exchange, 200, new JSONObject().put("storageQuota", new JSONObject().put("limit", String.valueOf(LIMIT))));
        } else if (path.equals("/drive/v3/files") && method.equals("GET")) {
            // Only the 'in parents' and 'name =' clauses of q are read; other clauses, such as
            // mimeType or trashed, are ignored, whereas Drive filters by them.
            list(exchange, query.getOrDefault("q", ""));
        } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
            JSONObject metadata = new JSONObject(new String(body, StandardCharsets.UTF_8));
            // Drive puts a file created without parents in the root folder; here a missing parents
            // array throws and the reply is 500.
            Node node = create(metadata.getJSONArray("parents").getString(0), metadata.getString("name"),
                    FOLDER.equals(metadata.optString("mimeType")));
            if (node == null)
                send(exchange, 404, new byte[0]);
            else
                json(exchange, 200, describe(node));
        } else if (path.startsWith("/drive/v3/files/")) {
            Node node = nodes.get(path.substring("/drive/v3/files/".length()));
            if (node == null) {
                send(exchange, 404, new byte[0]);
            } else if (method.equals("GET") && "media".equals(query.get("alt"))) {
                // The whole file is sent; a Range header, which Drive honours for partial
                // downloads, is ignored.
                send(exchange, 200, Files.readAllBytes(disk(node).toPath()));
            } else if (method.equals("GET")) {
                json(exchange, 200, describe(node));
            } else if (method.equals("DELETE")) {
                delete(node);
                send(exchange, 204, null);
            } else if (method.equals("PATCH")) {
                // Drive takes a parent away through removeParents; here that parameter is ignored
                // and the node's single parent is replaced by addParents.
                move(node, query.get("addParents"), body.length == 0 ? null
                        : new JSONObject(new String(body, StandardCharsets.UTF_8)).optString("name", null));
                json(exchange, 200, describe(node));
            } else {
                send(exchange, 405, new byte[0]);
            }
        } else if (path.startsWith("/upload/drive/v3/files") && "resumable".equals(query.get("uploadType"))) {
            upload(exchange, method, path, query, body);
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private void upload(HttpExchange exchange, String method, String path, Map<String, String> query, byte[] body) throws IOException, JSONException {
        if (!method.equals("PUT")) {
            // A new session: for a new file (POST with name and parent) or for a file on Drive (PATCH).
            Session session = new Session();
            if (method.equals("PATCH")) {
                session.target = nodes.get(path.substring(path.lastIndexOf('/') + 1));
                if (session.target == null) {
                    send(exchange, 404, new byte[0]);
                    return;
                }
            } else {
                JSONObject metadata = new JSONObject(new String(body, StandardCharsets.UTF_8));
                session.name = metadata.getString("name");
                session.parent = metadata.getJSONArray("parents").getString(0);
            }
            String id = String.valueOf(nextId++);
            sessions.put(id, session);
            exchange.getResponseHeaders().add("Location", url() + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + id);
            send(exchange, 200, new byte[0]);
            return;
        }
        Session session = sessions.get(query.get("upload_id"));
        if (session == null) {
            send(exchange, 404, new byte[0]);
            return;
        }
        String contentRange = exchange.getRequestHeaders().getFirst("Content-Range");
        contentRanges.add(contentRange);
        // Drive accepts * as the total while the size is unknown; here the total must be a number,
        // or parsing throws and the reply is 500.
        long total = Long.parseLong(contentRange.substring(contentRange.lastIndexOf('/') + 1));
        Matcher range = RANGE.matcher(contentRange);
        if (range.matches() && Long.parseLong(range.group(1)) == session.bytes.size()) {
            if (cutAfterChunks == 0) {
                cutAfterChunks = -1;
                onCut.run();
                send(exchange, 503, new byte[0]);
                return;
            }
            if (cutAfterChunks > 0)
                cutAfterChunks--;
            // Any chunk size is accepted, while Drive wants every chunk but the last in multiples
            // of 256 KiB.
            session.bytes.write(body);
        }
        if (session.bytes.size() < total) {
            if (session.bytes.size() > 0)
                exchange.getResponseHeaders().add("Range", "bytes=0-" + (session.bytes.size() - 1));
            send(exchange, 308, new byte[0]);
            return;
        }
        Node node = session.target != null ? session.target : create(session.parent, session.name, false);
        if (node == null) {
            send(exchange, 404, new byte[0]);
            return;
        }
        Files.write(disk(node).toPath(), session.bytes.toByteArray());
        sessions.values().remove(session);
        json(exchange, session.target != null ? 200 : 201, describe(node));
    }

    private void list(HttpExchange exchange, String q) throws IOException, JSONException {
        Matcher parent = PARENT.matcher(q);
        Matcher name = NAME.matcher(q);
        String parentId = parent.find() ? unescape(parent.group(1)) : null;
        String wanted = name.find() ? unescape(name.group(1)) : null;
        JSONArray files = new JSONArray();
        for (Node node : nodes.values()) {
            if (node.parent != null && (parentId == null || node.parent.equals(parentId)) && (wanted == null || node.name.equals(wanted)))
                files.put(describe(node));
        }
        json(exchange, 200, new JSONObject().put("files", files));
    }

    private Node create(String parentId, String name, boolean folder) throws IOException {
        Node parent = nodes.get(parentId);
        if (parent == null || !parent.folder)
            return null;
        Node node = new Node();
        node.id = String.valueOf(nextId++);
        node.name = name;
        node.parent = parentId;
        node.folder = folder;
        // Drive keeps same-named files in one folder apart; here they map to one path on disk, so
        // the later file overwrites the earlier one's bytes.
        nodes.put(node.id, node);
        if (folder)
            Files.createDirectories(disk(node).toPath());
        else
            Files.write(disk(node).toPath(), new byte[0]);
        return node;
    }

    private void move(Node node, String newParent, String newName) throws IOException {
        File from = disk(node);
        if (newParent != null && nodes.containsKey(newParent))
            node.parent = newParent;
        if (newName != null)
            node.name = newName;
        File to = disk(node);
        if (!from.equals(to))
            Files.move(from.toPath(), to.toPath());
    }

    private void delete(Node node) throws IOException {
        for (Node child : new ArrayList<>(nodes.values())) {
            if (node.id.equals(child.parent))
                delete(child);
        }
        Files.deleteIfExists(disk(node).toPath());
        nodes.remove(node.id);
    }

    private File disk(Node node) {
        return node.parent == null ? storage : new File(disk(nodes.get(node.parent)), node.name);
    }

    /**
     * Drive returns only the fields named in a request's fields parameter; here fields is ignored
     * and every file comes back with id, name, mimeType, parents and, for files, size.
     */
    private JSONObject describe(Node node) throws JSONException {
        JSONObject json = new JSONObject().put("id", node.id).put("name", node.name)
                .put("mimeType", node.folder ? FOLDER : "application/octet-stream")
                .put("parents", new JSONArray().put(node.parent));
        if (!node.folder)
            json.put("size", String.valueOf(disk(node).length()));
        return json;
    }

    private static String unescape(String text) {
        return text.replaceAll("\\\\(.)", "$1");
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null)
            return query;
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0)
                query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static void json(HttpExchange exchange, int code, JSONObject json) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        send(exchange, code, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream outputStream = exchange.getResponseBody()) {
                outputStream.write(body);
            }
        }
    }
}
