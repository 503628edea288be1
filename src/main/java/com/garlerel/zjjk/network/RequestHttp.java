package com.garlerel.zjjk.network;

import android.content.Context;

import com.garlerel.sortnetwork.android4task.NetTaskStateListenner;
import com.garlerel.sortnetwork.android4task.UiHandler;
import com.garlerel.zjjk.netlistener.BaseNetListener;
import com.garlerel.zjjk.util.SPUserUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's requests to its backend. Each one is a POST of form fields to
 * {@code http://host:port/<action>} (multipart when a file goes with it), with the session id
 * after login; it runs off the UI thread and reports to the screen's UiHandler through the
 * listener of its function id. Members that return a String return the request's parameters,
 * which a screen may keep to send the request again later.
 */
public class RequestHttp {

    private static final String CONFIG_FILE = "handlerConfig.properties";
    private static final int CONNECT_TIMEOUT = 10 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private static String serverUrl = "";

    /**
     * Reads the server address from assets/handlerConfig.properties: serverAddress and webPort
     * in developer mode, releaseServerAddress and releaseWebPort otherwise. A system property of
     * the same name overrides the file.
     */
    public static void loadServerConfigFromAssets(Context context, boolean isDeveloperMode) {
        Properties properties = new Properties();
        try {
            InputStream in = context.getAssets().open(CONFIG_FILE);
            try {
                properties.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        String prefix = isDeveloperMode ? "" : "release";
        String addressKey = isDeveloperMode ? "serverAddress" : prefix + "ServerAddress";
        String portKey = isDeveloperMode ? "webPort" : prefix + "WebPort";
        String address = System.getProperty(addressKey, properties.getProperty(addressKey, ""));
        String port = System.getProperty(portKey, properties.getProperty(portKey, "80"));
        serverUrl = "http://" + address.trim() + ":" + port.trim();
    }

    public static String getServerUrl() {
        return serverUrl;
    }

    /** The form fields of a request, from pairs of name and value, in order. */
    public static JSONObject params(Object... namesAndValues) {
        JSONObject params = new JSONObject();
        try {
            for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
                Object value = namesAndValues[i + 1];
                params.put(String.valueOf(namesAndValues[i]), value == null ? "" : String.valueOf(value));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return params;
    }

    /** Sends the form fields to the action and returns them as text. */
    public static String post(UiHandler handler, String action, JSONObject params, NetTaskStateListenner listener) {
        return send(action, params, null, null, listener);
    }

    /** Sends the form fields and the file, as multipart, to the action and returns the fields as text. */
    public static String upload(String action, JSONObject params, String fileField, File file, NetTaskStateListenner listener) {
        return send(action, params, fileField, file, listener);
    }

    private static String send(final String action, final JSONObject params, final String fileField, final File file,
                               final NetTaskStateListenner listener) {
        final String sessionId = SPUserUtil.getSessionId();
        listener.onStarted();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String body = execute(action, params, sessionId, fileField, file);
                    listener.onFinished(NetTaskStateListenner.RESPONSE_BODY, body);
                } catch (SocketTimeoutException e) {
                    listener.onTimeout();
                } catch (Exception e) {
                    listener.onError(e.toString());
                }
            }
        });
        return params.toString();
    }

    private static String execute(String action, JSONObject params, String sessionId, String fileField, File file)
            throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + "/" + action).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        JSONObject fields = new JSONObject(params.toString());
        if (sessionId != null && sessionId.length() > 0) {
            fields.put("sessionId", sessionId);
        }
        try {
            if (file == null) {
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                write(connection.getOutputStream(), formBody(fields).getBytes("UTF-8"));
            } else {
                String boundary = "----truckmarket" + System.currentTimeMillis();
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                write(connection.getOutputStream(), multipartBody(boundary, fields, fileField, file));
            }
            InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return in == null ? null : new String(readAll(in), "UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    private static String formBody(JSONObject fields) throws IOException, JSONException {
        StringBuilder body = new StringBuilder();
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(key, "UTF-8")).append('=')
                    .append(URLEncoder.encode(fields.getString(key), "UTF-8"));
        }
        return body.toString();
    }

    private static byte[] multipartBody(String boundary, JSONObject fields, String fileField, File file)
            throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + key + "\"\r\n\r\n")
                    .getBytes("UTF-8"));
            out.write(fields.getString(key).getBytes("UTF-8"));
            out.write("\r\n".getBytes("UTF-8"));
        }
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\""
                + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
        FileInputStream in = new FileInputStream(file);
        try {
            out.write(readAll(in));
        } finally {
            in.close();
        }
        out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        return bytes.toByteArray();
    }

    private static void write(OutputStream out, byte[] body) throws IOException {
        try {
            out.write(body);
        } finally {
            out.close();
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

    // ---- sign-in ----

    /** Logs in (function 2); on success keeps the session id, person name, driver id and user id. */
    public static String loginWithBindUmengToken(UiHandler handler, String userName, String password, String deviceType,
                                                 String enterpriseId, String deviceToken, String isFaceLogin) {
        return post(handler, "login", params("userName", userName, "password", password, "deviceType", deviceType,
                "enterpriseId", enterpriseId, "deviceToken", deviceToken, "isFaceLogin", isFaceLogin),
                new LoginListener(handler));
    }

    /** Logs in after the face verification (function 2), as {@link #loginWithBindUmengToken}. */
    public static String faceLogin(UiHandler handler, String userName, String password, String deviceType,
                                   String enterpriseId, String deviceToken, String isFaceLogin) {
        return loginWithBindUmengToken(handler, userName, password, deviceType, enterpriseId, deviceToken, isFaceLogin);
    }

    /** Looks up the account's user id (function 50) and keeps it. */
    public static String getUserId(UiHandler handler, String userName, String enterpriseId) {
        return post(handler, "getUserId", params("userName", userName, "enterpriseId", enterpriseId),
                new BaseNetListener(50, handler) {
                    @Override
                    public void onResultSuccessed(JSONObject data) {
                        SPUserUtil.setUserId(data.optString("userId"));
                        super.onResultSuccessed(data);
                    }
                });
    }

    private static class LoginListener extends BaseNetListener {
        LoginListener(UiHandler handler) {
            super(2, handler);
        }

        @Override
        public void onResultSuccessed(JSONObject data) {
            SPUserUtil.setSessionId(data.optString("sessionId"));
            SPUserUtil.setPersonName(data.optString("personName"));
            SPUserUtil.setDriverId(data.optString("driverId"));
            SPUserUtil.setUserId(data.optString("userId"));
            super.onResultSuccessed(data);
        }
    }

    // ---- ledger-free areas add their requests below, one section each ----

    // ---- output query, oil price, weather, violations ----

    // ---- job step screens ----

    // ---- car hand-over and oil ----

    // ---- tasks and job detail ----
}
