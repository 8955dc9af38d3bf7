// Stand-in for the SDK back end that the library sends to at apiBase (it can't be had here).
// A plain JDK program: `java stubs/backend/SdkBackend.java 8787` listens on 127.0.0.1:8787.
// It is a store under /api/sdk/: a PUT merges its JSON object into what its path holds, a POST
// appends its body to the list its path holds, a GET returns what its path holds (query aside),
// or 404 when it holds nothing. One line is printed per request: method, path, body.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SdkBackend {

    /** Path to what it holds: a Map of JSON members for PUT paths, a List of bodies for POST paths. */
    private static final Map<String, Object> STORE = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/sdk/", SdkBackend::handle);
        server.start();
        System.out.println("SDK back end on http://127.0.0.1:" + port);
    }

    private static synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(method + " " + ex.getRequestURI() + " " + body);
        int code = 200;
        try {
            if (method.equals("PUT")) {
                Object held = STORE.get(path);
                @SuppressWarnings("unchecked")
                Map<String, String> object = held instanceof Map ? (Map<String, String>) held : new LinkedHashMap<>();
                object.putAll(members(body));
                STORE.put(path, object);
            } else if (method.equals("POST")) {
                Object held = STORE.get(path);
                @SuppressWarnings("unchecked")
                List<String> list = held instanceof List ? (List<String>) held : new ArrayList<>();
                list.add(body.trim());
                STORE.put(path, list);
            } else if (!method.equals("GET")) {
                code = 405;
            }
        } catch (IllegalArgumentException e) {
            code = 400;
        }
        Object held = STORE.get(path);
        if (code == 200 && held == null) code = 404;
        String answer = code != 200 ? "" : render(held);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    @SuppressWarnings("unchecked")
    private static String render(Object held) {
        if (held instanceof List) return "[" + String.join(",", (List<String>) held) + "]";
        StringBuilder s = new StringBuilder("{");
        for (Map.Entry<String, String> e : ((Map<String, String>) held).entrySet()) {
            if (s.length() > 1) s.append(',');
            s.append(e.getKey()).append(':').append(e.getValue());
        }
        return s.append('}').toString();
    }

    /** The members of a JSON object, key and value each kept as its JSON text. */
    static Map<String, String> members(String json) {
        String s = json.trim();
        if (!s.startsWith("{") || !s.endsWith("}")) throw new IllegalArgumentException("not a JSON object");
        Map<String, String> members = new LinkedHashMap<>();
        String inner = s.substring(1, s.length() - 1).trim();
        if (inner.isEmpty()) return members;
        for (String member : split(inner, ',', Integer.MAX_VALUE)) {
            List<String> kv = split(member, ':', 2);
            if (kv.size() != 2 || !kv.get(0).startsWith("\"")) throw new IllegalArgumentException(member);
            members.put(kv.get(0), kv.get(1));
        }
        return members;
    }

    /** Splits at sep where it stands outside strings, objects and arrays, into at most limit parts. */
    private static List<String> split(String s, char sep, int limit) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        int start = 0;
        boolean inString = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (inString) {
                if (c == '\\') i++;
                else if (c == '"') inString = false;
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                depth--;
            } else if (c == sep && depth == 0 && parts.size() < limit - 1) {
                parts.add(s.substring(start, i).trim());
                start = i + 1;
            }
        }
        parts.add(s.substring(start).trim());
        return parts;
    }
}
