/*
 * Stand-in for the service desk's CMDB API, which can't be had here. It answers the four calls that
 * SDPService makes: it lists a fixed set of relationship types, each with an inverse, and keeps CI
 * relationships in memory under generated IDs. It checks no auth key and keeps nothing on disk.
 * Start it with `java servicedesk.ServiceDeskStub <port>`; tests call start(port) in-process.
 */
package servicedesk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves the CMDB calls on the loopback address through the JDK HTTP server, choosing a handler by
 * request method and by the path split on slashes. It keeps every relationship in one map that all
 * requests share, numbering new ones from 5001 upward. A relationship is listed or deleted only
 * under the CI given as its parent.
 */
public class ServiceDeskStub {

    /**
     * ID, name and inverse ID of each relationship type.
     */
    private static final String[][] RELATIONSHIP_TYPES = {
            {"101", "Depends on", "102"}, {"102", "Used by", "101"}, {"103", "Connected to", "103"},
            {"104", "Runs on", "105"}, {"105", "Runs", "104"}};

    private final Map<String, JSONObject> relationships = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(5000);
    private final HttpServer server;

    private ServiceDeskStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/cmdb/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }

    /**
     * Port 0 takes a free port; url() tells which.
     */
    public static ServiceDeskStub start(int port) throws IOException {
        return new ServiceDeskStub(port);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // /cmdb/relationship_types or /cmdb/ci/<ciId>/relationships[/<relId>]
        String[] path = exchange.getRequestURI().getPath().split("/");
        String method = exchange.getRequestMethod();
        if (path.length == 3 && path[2].equals("relationship_types") && method.equals("GET")) {
            respond(exchange, 200, new JSONObject().put("relationship_types", relationshipTypes(exchange.getRequestURI().getRawQuery())));
        } else if (path.length == 5 && path[2].equals("ci") && path[4].equals("relationships") && method.equals("GET")) {
            JSONArray list = new JSONArray();
            relationships.values().stream().filter(rel -> idOf(rel, "parent_ci").equals(path[3])).forEach(list::put);
            respond(exchange, 200, new JSONObject().put("ci_relationships", list));
        } else if (path.length == 5 && path[2].equals("ci") && path[4].equals("relationships") && method.equals("POST")) {
            addRelationships(exchange, path[3]);
        } else if (path.length == 6 && path[2].equals("ci") && path[4].equals("relationships") && method.equals("DELETE")) {
            JSONObject rel = relationships.get(path[5]);
            if (rel != null && idOf(rel, "parent_ci").equals(path[3]) && relationships.remove(path[5], rel)) {
                respond(exchange, 200, statusBody(status("success", path[5], null)));
            } else {
                respond(exchange, 404, statusBody(status("failed", null, "No relationship " + path[5] + " on CI " + path[3])));
            }
        } else {
            respond(exchange, 404, statusBody(status("failed", null, "No such call: " + method + " " + exchange.getRequestURI().getPath())));
        }
    }

    /**
     * Honours the row_count of the list_info handed in the "input" query parameter.
     */
    private static JSONArray relationshipTypes(String query) {
        int rowCount = RELATIONSHIP_TYPES.length;
        if (query != null && query.startsWith("input=")) {
            JSONObject input = new JSONObject(URLDecoder.decode(query.substring("input=".length()), StandardCharsets.UTF_8));
            rowCount = Math.min(rowCount, input.getJSONObject("list_info").getInt("row_count"));
        }
        JSONArray types = new JSONArray();
        for (int i = 0; i < rowCount; i++) {
            types.put(new JSONObject().put("id", RELATIONSHIP_TYPES[i][0]).put("name", RELATIONSHIP_TYPES[i][1])
                    .put("inverse_type", new JSONObject().put("id", RELATIONSHIP_TYPES[i][2])));
        }
        return types;
    }

    /**
     * Adds each relationship of the body's ci_relationships from the CI in the path. One with a
     * type that is not listed fails.
     */
    private void addRelationships(HttpExchange exchange, String ciId) throws IOException {
        JSONArray requested = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("ci_relationships");
        JSONArray statuses = new JSONArray();
        int code = 200;
        for (int i = 0; i < requested.length(); i++) {
            JSONObject rel = requested.getJSONObject(i);
            String typeId = idOf(rel, "type");
            boolean knownType = false;
            for (String[] type : RELATIONSHIP_TYPES) {
                knownType |= type[0].equals(typeId);
            }
            if (!knownType) {
                code = 400;
                statuses.put(status("failed", null, "No relationship type " + typeId));
                continue;
            }
            String id = String.valueOf(nextId.incrementAndGet());
            relationships.put(id, new JSONObject().put("id", id).put("parent_ci", new JSONObject().put("id", ciId))
                    .put("child_ci", new JSONObject().put("id", idOf(rel, "child_ci"))).put("type", new JSONObject().put("id", typeId)));
            statuses.put(status("success", id, null));
        }
        respond(exchange, code, new JSONObject().put("response_status", statuses));
    }

    private static String idOf(JSONObject rel, String key) {
        return String.valueOf(rel.getJSONObject(key).get("id"));
    }

    private static JSONObject statusBody(JSONObject status) {
        return new JSONObject().put("response_status", new JSONArray().put(status));
    }

    private static JSONObject status(String status, String id, String message) {
        JSONObject entry = new JSONObject().put("status", status).putOpt("id", id);
        if (message != null) {
            entry.put("messages", new JSONArray().put(new JSONObject().put("message", message)));
        }
        return entry;
    }

    private static void respond(HttpExchange exchange, int code, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
