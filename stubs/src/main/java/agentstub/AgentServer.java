package agentstub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.stub.Store;
import kd.epm.epbs.common.util.HttpUtils;

/**
 * Stand-in for the agent service: a small HTTP server on 127.0.0.1. POST /api/model-config/test
 * calls the given model service, /api/model-config/refresh reloads the enabled model services of
 * the app (epic_service) and counts them, /api/knowledge/{index} adds, replaces, deletes and lists
 * documents. Every answer is {status, message, data}. Run: {@code AgentServer [port]}.
 */
public class AgentServer {
    private final HttpServer server;
    private final Map<String, Map<String, Map<String, Object>>> indexes = new ConcurrentHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private AgentServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    /** Starts the server on the port (0 = a free one). */
    public static AgentServer start(int port) throws IOException {
        return new AgentServer(port);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The requests received, as "METHOD path". */
    public List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    /** The documents of a knowledge index. */
    public List<Map<String, Object>> documents(String index) {
        return new ArrayList<>(indexes.getOrDefault(index, Collections.emptyMap()).values());
    }

    public static void main(String[] args) throws IOException {
        AgentServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.getUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        requests.add(method + " " + path);
        JSONObject answer;
        try {
            String body = HttpUtils.read(ex.getRequestBody());
            JSONObject in = body.trim().isEmpty() ? new JSONObject() : JSON.parseObject(body);
            if ("/api/model-config/test".equals(path)) {
                answer = test(in);
            } else if ("/api/model-config/refresh".equals(path)) {
                answer = refresh();
            } else if (path.startsWith("/api/knowledge/") && path.length() > "/api/knowledge/".length()) {
                answer = knowledge(path.substring("/api/knowledge/".length()), method, in);
            } else {
                answer = answer(404, "not found: " + path, null);
            }
        } catch (Exception e) {
            answer = answer(500, e.toString(), null);
        }
        byte[] out = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(answer.getIntValue("status") == 404 ? 404 : 200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Calls the model service's chat completion with the model, key and custom header and param. */
    private JSONObject test(JSONObject in) {
        String baseUrl = in.getString("baseUrl");
        if (baseUrl == null || baseUrl.trim().isEmpty()) {
            return answer(400, "baseUrl is empty", null);
        }
        String url = baseUrl.endsWith("/chat/completions") ? baseUrl : baseUrl.replaceAll("/+$", "") + "/chat/completions";
        JSONObject request = new JSONObject();
        request.put("model", in.getString("model"));
        request.put("messages", JSON.parseArray("[{\"role\":\"user\",\"content\":\"ping\"}]"));
        request.put("max_tokens", 1);
        String customParam = in.getString("customParam");
        if (customParam != null && customParam.trim().startsWith("{")) {
            request.putAll(JSON.parseObject(customParam));
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            String key = in.getString("apiKey");
            if (key != null && !key.isEmpty()) {
                if ("apikey".equalsIgnoreCase(in.getString("authType"))) {
                    conn.setRequestProperty("api-key", key);
                } else {
                    conn.setRequestProperty("Authorization", "Bearer " + key);
                }
            }
            for (Map.Entry<String, String> h : headers(in.getString("customHeader")).entrySet()) {
                conn.setRequestProperty(h.getKey(), h.getValue());
            }
            try (OutputStream os = conn.getOutputStream()) {
                os.write(request.toJSONString().getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            InputStream is = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            String reply = is == null ? "" : HttpUtils.read(is);
            if (code >= 200 && code < 300) {
                return answer(200, "ok", reply.trim().startsWith("{") ? JSON.parseObject(reply) : reply);
            }
            return answer(code, "HTTP " + code + " " + (reply.length() > 300 ? reply.substring(0, 300) : reply), null);
        } catch (Exception e) {
            return answer(500, e.toString(), null);
        }
    }

    /** The custom header: a JSON object, or "name: value" lines. */
    private static Map<String, String> headers(String text) {
        Map<String, String> headers = new LinkedHashMap<>();
        if (text == null || text.trim().isEmpty()) {
            return headers;
        }
        if (text.trim().startsWith("{")) {
            JSON.parseObject(text).forEach((k, v) -> headers.put(k, String.valueOf(v)));
            return headers;
        }
        for (String line : text.split("[\\r\\n]+")) {
            int i = line.indexOf(':');
            if (i > 0) {
                headers.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
            }
        }
        return headers;
    }

    /** Reloads the enabled model services that have a URL; answers their count. */
    private JSONObject refresh() {
        long count = Store.all("epic_service").stream()
                .filter(s -> "1".equals(s.getString("enable")) && !s.getString("modelurl").isEmpty()).count();
        return answer(200, "ok", count);
    }

    private JSONObject knowledge(String index, String method, JSONObject in) {
        Map<String, Map<String, Object>> docs = indexes.computeIfAbsent(index, k -> new ConcurrentHashMap<>());
        if ("GET".equals(method)) {
            return answer(200, "ok", new ArrayList<>(docs.values()));
        }
        int count = 0;
        JSONArray add = in.getJSONArray("add");
        for (int i = 0; add != null && i < add.size(); i++) {
            JSONObject doc = add.getJSONObject(i);
            docs.put(doc.getString("id"), doc);
            count++;
        }
        JSONArray delete = in.getJSONArray("delete");
        for (int i = 0; delete != null && i < delete.size(); i++) {
            count += docs.remove(delete.getString(i)) == null ? 0 : 1;
        }
        return answer(200, "ok", count);
    }

    private static JSONObject answer(int status, String message, Object data) {
        JSONObject a = new JSONObject();
        a.put("status", status);
        a.put("message", message);
        a.put("data", data);
        return a;
    }
}
