package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the app's backend, which can't be had: a small HTTP server on 127.0.0.1 that
 * answers the app's requests ({code, errMsg, data}) from state seeded from seed.json beside this
 * file. Each area of the app registers its actions in its own class (see the constructor).
 * Run alone: {@code Backend [port]}.
 */
public class Backend {

    /** One action: reads the request, changes the state and answers the reply's data. */
    public interface Action {
        Object handle(Request request) throws Exception;
    }

    /** A refusal: answered as code -1 (or the given code) with the message. */
    public static class Refusal extends Exception {
        final int code;

        public Refusal(String message) {
            this(-1, message);
        }

        public Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** A request's form fields and files, and the account of its session. */
    public static class Request {
        public final Map<String, String> fields = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();
        public JSONObject account;

        /** A field that must be there and not be empty. */
        public String field(String name) throws Refusal {
            String value = fields.get(name);
            if (value == null || value.trim().isEmpty()) {
                throw new Refusal("缺少参数" + name);
            }
            return value.trim();
        }

        public String opt(String name) {
            String value = fields.get(name);
            return value == null ? "" : value.trim();
        }

        public double number(String name) throws Refusal {
            try {
                return Double.parseDouble(field(name));
            } catch (NumberFormatException e) {
                throw new Refusal("参数格式错误" + name);
            }
        }
    }

    public final JSONObject state;
    private final Map<String, Action> actions = new HashMap<>();
    private final Map<String, Boolean> needsSession = new HashMap<>();
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private final Map<String, byte[]> uploads = new LinkedHashMap<>();
    private HttpServer server;

    public Backend(File seed) throws IOException, JSONException {
        state = new JSONObject(new String(readAll(new FileInputStream(seed)), "UTF-8"));
        AuthActions.register(this);
        AppsActions.register(this);
        CarActions.register(this);
        OrderActions.register(this);
        JobStepActions.register(this);
    }

    /** Registers an action that needs a known session (-2 otherwise). */
    public void register(String name, Action action) {
        register(name, true, action);
    }

    public void register(String name, boolean sessionNeeded, Action action) {
        actions.put(name, action);
        needsSession.put(name, sessionNeeded);
    }

    /** Opens a session for the account and returns its id. */
    public synchronized String openSession(JSONObject account) {
        String id = UUID.randomUUID().toString().replace("-", "");
        sessions.put(id, account);
        return id;
    }

    /** Keeps an uploaded file and returns its id. */
    public synchronized String keepUpload(byte[] content) {
        String id = "F" + (uploads.size() + 1);
        uploads.put(id, content);
        return id;
    }

    public synchronized byte[] upload(String id) {
        return uploads.get(id);
    }

    /** The first object of the state's array whose key has the value, or null. */
    public JSONObject find(String array, String key, String value) {
        JSONArray items = state.optJSONArray(array);
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && value.equals(item.optString(key))) {
                return item;
            }
        }
        return null;
    }

    /** The state's array of that name, made empty when the seed has none. */
    public synchronized JSONArray array(String name) throws JSONException {
        JSONArray array = state.optJSONArray(name);
        if (array == null) {
            array = new JSONArray();
            state.put(name, array);
        }
        return array;
    }

    /** A whole number given as text; empty is 0. */
    public static long parseLong(String text) throws Refusal {
        if (text.isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            throw new Refusal("参数格式错误" + text);
        }
    }

    /** Starts serving on 127.0.0.1 (port 0: any free port) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String body;
        try {
            Request request = parse(exchange);
            body = answer(exchange.getRequestURI().getPath().replaceFirst("^/", ""), request).toString();
        } catch (Exception e) {
            body = "{\"code\":-5,\"errMsg\":\"" + e.getClass().getSimpleName() + "\"}";
        }
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** Answers one request to the action. */
    public synchronized JSONObject answer(String name, Request request) throws JSONException {
        JSONObject reply = new JSONObject();
        Action action = actions.get(name);
        if (action == null) {
            return reply.put("code", -5).put("errMsg", "未知请求" + name);
        }
        if (needsSession.get(name)) {
            request.account = sessions.get(request.opt("sessionId"));
            if (request.account == null) {
                return reply.put("code", -2).put("errMsg", "会话已失效");
            }
        }
        try {
            Object data = action.handle(request);
            return reply.put("code", 1).put("errMsg", "").put("data", data == null ? new JSONObject() : data);
        } catch (Refusal refusal) {
            return reply.put("code", refusal.code).put("errMsg", refusal.getMessage());
        } catch (Exception e) {
            return reply.put("code", -5).put("errMsg", "服务器异常" + e);
        }
    }

    private static Request parse(HttpExchange exchange) throws IOException {
        Request request = new Request();
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(body, "--" + type.substring(type.indexOf("boundary=") + 9), request);
        } else {
            for (String pair : new String(body, "UTF-8").split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    request.fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return request;
    }

    private static void parseMultipart(byte[] body, String boundary, Request request) throws IOException {
        String text = new String(body, "ISO-8859-1");
        int at = text.indexOf(boundary);
        while (at >= 0) {
            int headersStart = at + boundary.length() + 2;
            int headersEnd = text.indexOf("\r\n\r\n", headersStart);
            int next = text.indexOf("\r\n" + boundary, headersEnd);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = text.substring(headersStart, headersEnd);
            String name = headers.replaceAll("(?s).*?[;\\s]name=\"([^\"]*)\".*", "$1");
            String content = text.substring(headersEnd + 4, next);
            if (headers.contains("filename=")) {
                request.files.put(name, content.getBytes("ISO-8859-1"));
            } else {
                request.fields.put(name, new String(content.getBytes("ISO-8859-1"), "UTF-8"));
            }
            at = next + 2;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        } finally {
            in.close();
        }
    }

    public static void main(String[] args) throws Exception {
        Backend backend = new Backend(new File("stubs/backend/seed.json"));
        int port = backend.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("backend on 127.0.0.1:" + port);
    }
}
