package com.garlerel.zjjk.network;

import android.content.Context;

import com.garlerel.sortnetwork.android4task.NetTaskStateListenner;
import com.garlerel.sortnetwork.android4task.UiHandler;
import com.garlerel.zjjk.bean.Oil;
import com.garlerel.zjjk.bean.TallyingDetail;
import com.garlerel.zjjk.netlistener.BaseNetListener;
import com.garlerel.zjjk.netlistener.GetReceiptBarcodeListener;
import com.garlerel.zjjk.util.SPTransitionUtil;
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
import java.util.ArrayList;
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

    // ---- output query, oil price, weather, violations ----

    /** The driver's figures (function 37): name, employeenumber, telephone, totalReportPrice, totalJob, noMoney. */
    public static String getDriverMessage(UiHandler handler, String driverId) {
        return post(handler, "getDriverMessage", params("driverId", driverId), new BaseNetListener(37, handler));
    }

    /** The driver's output day by day (function 38): a list of OutputQueryBean. */
    public static String getDriverDailyOutput(UiHandler handler, String driverId) {
        return post(handler, "getDriverDailyOutput", params("driverId", driverId), new BaseNetListener(38, handler));
    }

    /** Today's oil prices of the city (function 40): gasoline90, gasoline93, gasoline97, diesel0. */
    public static String getOilPrice(UiHandler handler, String city) {
        return post(handler, "getOilPrice", params("city", city), new BaseNetListener(40, handler));
    }

    /** The city's weather today (function 41): weather, temperature, wind, humidity. */
    public static String getWeather(UiHandler handler, String city) {
        return post(handler, "getWeather", params("city", city), new BaseNetListener(41, handler));
    }

    /** The plate's traffic violations (function 42): a list of time, address, reason, fine, points, handled. */
    public static String getViolations(UiHandler handler, String plateNum) {
        return post(handler, "getViolations", params("plateNum", plateNum), new BaseNetListener(42, handler));
    }

    // ---- job step screens ----

    /**
     * Uploads one file (function 18) for the action named (ActionConfig.Action.X.getName());
     * the reply's data is the file id, handed over as a String.
     */
    public static String uploadFile(UiHandler handler, String actionName, File file) {
        return upload(ActionConfig.Action.UPLOAD_FILE.getName(), params("actionName", actionName),
                ActionConfig.FILE_FIELD, file, new GetReceiptBarcodeListener(18, handler));
    }

    /** Confirms ("qrxh") or reports ("bxh") the container number (function 10) with the front photo. */
    public static String submitContainerNo(UiHandler handler, String jobId, String containerState,
                                           String brokenDescription, String containerNo, String sealNo,
                                           String sealNo2, String longitude, String latitude,
                                           String containerPlace, String businessType, File frontPic,
                                           ArrayList<String> fileIds) {
        return upload(ActionConfig.Action.SUBMIT_CONTAINER_NO.getName(), containerParams(jobId, containerState,
                brokenDescription, containerNo, sealNo, sealNo2, longitude, latitude, containerPlace, businessType,
                fileIds), ActionConfig.FILE_FIELD, frontPic, new BaseNetListener(10, handler));
    }

    /** The fields of {@link #submitContainerNo}, for the offline cache. */
    public static String getSubmitContainerParams(String jobId, String containerState, String brokenDescription,
                                                  String containerNo, String sealNo, String sealNo2,
                                                  String longitude, String latitude, String containerPlace,
                                                  String businessType, ArrayList<String> fileIds) {
        return containerParams(jobId, containerState, brokenDescription, containerNo, sealNo, sealNo2, longitude,
                latitude, containerPlace, businessType, fileIds).toString();
    }

    private static JSONObject containerParams(String jobId, String containerState, String brokenDescription,
                                              String containerNo, String sealNo, String sealNo2, String longitude,
                                              String latitude, String containerPlace, String businessType,
                                              ArrayList<String> fileIds) {
        return params("jobId", jobId, "containerState", containerState, "brokenDescription", brokenDescription,
                "containerNo", containerNo, "sealNo", sealNo, "sealNo2", sealNo2, "longitude", longitude,
                "latitude", latitude, "containerPlace", containerPlace, "businessType", businessType,
                ActionConfig.FILE_IDS_FIELD, joinIds(fileIds));
    }

    /** Signs the receipt (function 12); the ids are the waybill photo's, then the receipt photos'. */
    public static String submitSign(UiHandler handler, String jobId, String receiptTime, String receiptNo,
                                    String receiptType, String verificationCode, ArrayList<String> fileIds) {
        return post(handler, ActionConfig.Action.SUBMIT_SIGN.getName(),
                signParams(jobId, receiptNo, receiptTime, receiptType, verificationCode, fileIds),
                new BaseNetListener(12, handler));
    }

    /** The fields of {@link #submitSign} (number before time, as the screen passes them), for the offline cache. */
    public static String getSubmitSignParams(String jobId, String receiptNo, String receiptTime, String receiptType,
                                             String verificationCode, ArrayList<String> fileIds) {
        return signParams(jobId, receiptNo, receiptTime, receiptType, verificationCode, fileIds).toString();
    }

    private static JSONObject signParams(String jobId, String receiptNo, String receiptTime, String receiptType,
                                         String verificationCode, ArrayList<String> fileIds) {
        return params("jobId", jobId, "receiptNo", receiptNo, "receiptTime", receiptTime, "receiptType", receiptType,
                "verificationCode", verificationCode, ActionConfig.FILE_IDS_FIELD, joinIds(fileIds));
    }

    /** The job's receipt barcode (function 32), handed over as a String. */
    public static String getReceiptBarcode(UiHandler handler, String jobId) {
        return post(handler, ActionConfig.Action.GET_RECEIPT_BARCODE.getName(), params("jobId", jobId),
                new GetReceiptBarcodeListener(32, handler));
    }

    /** Checks the customer's sign code for the bill and container (function 33). */
    public static String validateSignCode(UiHandler handler, String billNo, String containerNo, String code) {
        return post(handler, ActionConfig.Action.VALIDATE_SIGN_CODE.getName(),
                params("billNo", billNo, "containerNo", containerNo, "code", code), new BaseNetListener(33, handler));
    }

    /**
     * Finishes loading (function 26) with the packing-list number (lineName) and seal
     * (physicsCode); the ids are the packing-list photo's, then the box photos'.
     */
    public static String finishLoading(UiHandler handler, String jobId, String receiptTime, String lineName,
                                       String physicsCode, String loadState, String remark,
                                       ArrayList<String> fileIds) {
        return post(handler, ActionConfig.Action.FINISH_LOADING.getName(),
                loadingParams(jobId, lineName, physicsCode, receiptTime, loadState, remark, fileIds),
                new BaseNetListener(26, handler));
    }

    /** The fields of {@link #finishLoading} (time after the numbers, as the screen passes them), for the offline cache. */
    public static String getFinishLoadingParams(String jobId, String lineName, String physicsCode, String receiptTime,
                                          String loadState, String remark, ArrayList<String> fileIds) {
        return loadingParams(jobId, lineName, physicsCode, receiptTime, loadState, remark, fileIds).toString();
    }

    private static JSONObject loadingParams(String jobId, String lineName, String physicsCode, String receiptTime,
                                            String loadState, String remark, ArrayList<String> fileIds) {
        return params("jobId", jobId, "lineName", lineName, "physicsCode", physicsCode, "receiptTime", receiptTime,
                "loadState", loadState, "remark", remark, ActionConfig.FILE_IDS_FIELD, joinIds(fileIds));
    }

    /** Reports an exception (function 21), with the voice note as the file when there is one. */
    public static String reportException(UiHandler handler, String jobId, String address, double latitude,
                                         double longitude, String exceptionReason, String exceptionType,
                                         int delayTime, String description, int isWorking, File recordFile,
                                         ArrayList<String> fileIds) {
        JSONObject params = exceptionParams(jobId, address, latitude, longitude, exceptionReason, exceptionType,
                delayTime, description, isWorking, fileIds);
        BaseNetListener listener = new BaseNetListener(21, handler);
        if (recordFile != null && recordFile.isFile()) {
            return upload(ActionConfig.Action.REPORT_EXCEPTION.getName(), params, ActionConfig.FILE_FIELD, recordFile,
                    listener);
        }
        return post(handler, ActionConfig.Action.REPORT_EXCEPTION.getName(), params, listener);
    }

    /** The fields of {@link #reportException}, for the offline cache. */
    public static String getReportExceptionParams(String jobId, String address, double latitude, double longitude,
                                                  String exceptionReason, String exceptionType, int delayTime,
                                                  String description, int isWorking, ArrayList<String> fileIds) {
        return exceptionParams(jobId, address, latitude, longitude, exceptionReason, exceptionType, delayTime,
                description, isWorking, fileIds).toString();
    }

    private static JSONObject exceptionParams(String jobId, String address, double latitude, double longitude,
                                              String exceptionReason, String exceptionType, int delayTime,
                                              String description, int isWorking, ArrayList<String> fileIds) {
        return params("jobId", jobId, "address", address, "latitude", latitude, "longitude", longitude,
                "exceptionReason", exceptionReason, "exceptionType", exceptionType, "delayTime", delayTime,
                "description", description, "isWorking", isWorking, ActionConfig.FILE_IDS_FIELD, joinIds(fileIds));
    }

    /**
     * Sends the tally (function 28) with the before photo as the file; the ids are the after
     * photo's, then the site photos'; detailFlags name the cargo details sent before it (29).
     */
    public static String addTallying(UiHandler handler, String jobId, String containerNo, String sealNo1,
                                     String sealNo2, String tallyAddress, double tallyLatitude,
                                     double tallyLongitude, File beforeTallyPic, ArrayList<String> fileIds,
                                     ArrayList<String> detailFlags) {
        return upload(ActionConfig.Action.ADD_TALLYING.getName(), tallyingParams(jobId, containerNo, sealNo1, sealNo2,
                tallyAddress, tallyLatitude, tallyLongitude, fileIds, detailFlags), ActionConfig.FILE_FIELD,
                beforeTallyPic, new BaseNetListener(28, handler));
    }

    /** The fields of {@link #addTallying}, for the offline cache. */
    public static String getTallyingParams(String jobId, String containerNo, String sealNo1, String sealNo2,
                                           String tallyAddress, double tallyLatitude, double tallyLongitude,
                                           ArrayList<String> fileIds, ArrayList<String> detailFlags) {
        return tallyingParams(jobId, containerNo, sealNo1, sealNo2, tallyAddress, tallyLatitude, tallyLongitude,
                fileIds, detailFlags).toString();
    }

    private static JSONObject tallyingParams(String jobId, String containerNo, String sealNo1, String sealNo2,
                                             String tallyAddress, double tallyLatitude, double tallyLongitude,
                                             ArrayList<String> fileIds, ArrayList<String> detailFlags) {
        return params("jobId", jobId, "containerNo", containerNo, "sealNo1", sealNo1, "sealNo2", sealNo2,
                "tallyAddress", tallyAddress, "tallyLatitude", tallyLatitude, "tallyLongitude", tallyLongitude,
                ActionConfig.FILE_IDS_FIELD, joinIds(fileIds), "detailFlags", joinIds(detailFlags));
    }

    /** Sends one cargo detail of a tally (function 29); the ids are its cargo photos'. */
    public static String addTallyingDetail(UiHandler handler, TallyingDetail item, ArrayList<String> fileIds) {
        return post(handler, ActionConfig.Action.ADD_TALLYING_DETAIL.getName(), tallyingDetailParams(item, fileIds),
                new BaseNetListener(29, handler));
    }

    /** The fields of {@link #addTallyingDetail}, for the offline cache. */
    public static String getAddTallyingDetailParams(TallyingDetail item, ArrayList<String> fileIds) {
        return tallyingDetailParams(item, fileIds).toString();
    }

    private static JSONObject tallyingDetailParams(TallyingDetail item, ArrayList<String> fileIds) {
        return params("associateFlag", item.associateFlag, "cargoName", item.cargoName, "cargoCount", item.cargoCount,
                "cargoWeight", item.cargoWeight, "remark", item.remark, ActionConfig.FILE_IDS_FIELD, joinIds(fileIds));
    }

    /** Sends the estimated loading/unloading start (milliseconds) and hours (function 30). */
    public static String submitEstimateTime(UiHandler handler, String jobId, String startTime, String estimateTime) {
        return post(handler, ActionConfig.Action.SUBMIT_ESTIMATE_TIME.getName(),
                params("jobId", jobId, "startTime", startTime, "estimateTime", estimateTime),
                new BaseNetListener(30, handler));
    }

    /** The ids joined by commas; null stays null (sent as ""). */
    public static String joinIds(ArrayList<String> ids) {
        if (ids == null) {
            return null;
        }
        StringBuilder joined = new StringBuilder();
        for (String id : ids) {
            if (joined.length() > 0) {
                joined.append(',');
            }
            joined.append(id);
        }
        return joined.toString();
    }

    // ---- car hand-over and oil ----

    /**
     * The enterprise's cars changed since the last query time (function 3; 0 asks for all):
     * data {queryTime, list: [{truckId, plateNum, status, driverId, driverName, mileage, transitionId}]}.
     */
    public static String getCars(UiHandler handler, long lastQueryTime) {
        return post(handler, "getCars", params("lastQueryTime", lastQueryTime), new BaseNetListener(3, handler));
    }

    /** Accepts a car (function 4) with the dashboard photo; on success keeps the transition id answered. */
    public static String acceptCar(UiHandler handler, String truckId, String meetPlace, String meetMileage,
                                   File photoFile) {
        return upload(ActionConfig.Action.ACCEPT_CAR.getName(),
                params("truckId", truckId, "meetPlace", meetPlace, "meetMileage", meetMileage),
                ActionConfig.Action.ACCEPT_CAR.getFileField(), photoFile, new BaseNetListener(4, handler) {
                    @Override
                    public void onResultSuccessed(JSONObject data) {
                        SPTransitionUtil.setTransitionId(data.optString("transitionId"));
                        super.onResultSuccessed(data);
                    }
                });
    }

    /** Returns the car (function 5) with the dashboard photo and the transition its accept gave. */
    public static String returnCar(UiHandler handler, String truckId, String meetPlace, String meetMileage,
                                   File photoFile, String transitionId) {
        return upload(ActionConfig.Action.RETURN_CAR.getName(),
                params("truckId", truckId, "meetPlace", meetPlace, "meetMileage", meetMileage,
                        "transitionId", transitionId),
                ActionConfig.Action.RETURN_CAR.getFileField(), photoFile, new BaseNetListener(5, handler));
    }

    /** Adds an oil record (function 6) with the dashboard photo; returns the fields for the offline cache. */
    public static String addOil(UiHandler handler, Oil oil, File photoFile) {
        return upload(ActionConfig.Action.ADD_OIL.getName(),
                params("truckId", oil.truckId, "addDate", oil.addDate, "gasStation", oil.gasStation,
                        "distance", oil.distance, "gasType", oil.gasType, "gasLitre", oil.gasLitre,
                        "price", oil.price, "driverId", oil.driverId, "driverName", oil.driverName),
                ActionConfig.Action.ADD_OIL.getFileField(), photoFile, new BaseNetListener(6, handler));
    }

    // ---- tasks and job detail ----

    /** Takes the order of the number or scanned barcode (an order's or one of its jobs' code) (function 15). */
    public static String receiveJobByBarcode(UiHandler handler, String code) {
        return post(handler, ActionConfig.Action.RECEIVE_JOB_BY_BARCODE.getName(), params("code", code),
                new BaseNetListener(15, handler));
    }

    /**
     * The driver's orders changed since the last query time (function 16; 0 asks for all):
     * data {queryTime, list: [orders as TruckOrder.fromJson reads them]}.
     */
    public static String getMyTruckOrders(UiHandler handler, long lastQueryTime) {
        return post(handler, ActionConfig.Action.GET_MY_TRUCK_ORDERS.getName(), params("lastQueryTime", lastQueryTime),
                new BaseNetListener(16, handler));
    }

    /** Accepts the assigned order (function 25). */
    public static String acceptConfirm(UiHandler handler, String mainJobId) {
        return post(handler, ActionConfig.Action.ACCEPT_CONFIRM.getName(), params("mainJobId", mainJobId),
                new BaseNetListener(25, handler));
    }

    /** Rejects the assigned order with the reason (function 27). */
    public static String rejectTruckOrder(UiHandler handler, String mainJobId, String returnReason) {
        return post(handler, ActionConfig.Action.REJECT_TRUCK_ORDER.getName(),
                params("mainJobId", mainJobId, "returnReason", returnReason), new BaseNetListener(27, handler));
    }

    /** Dispatches the truck of the accepted order (function 9). */
    public static String dispatchCar(UiHandler handler, String mainJobId) {
        return post(handler, ActionConfig.Action.DISPATCH_CAR.getName(), params("mainJobId", mainJobId),
                new BaseNetListener(9, handler));
    }

    /** Tells the order's consignee the truck is on its way (function 34). */
    public static String sendDeliveryMessage(UiHandler handler, String mainJobId) {
        return post(handler, ActionConfig.Action.SEND_DELIVERY_MESSAGE.getName(), params("mainJobId", mainJobId),
                new BaseNetListener(34, handler));
    }

    /** The job has arrived (function 11) where the driver is. */
    public static String submitArrive(UiHandler handler, String jobId, String longitude, String latitude,
                                      String address) {
        return post(handler, ActionConfig.Action.SUBMIT_ARRIVE.getName(), placeParams(jobId, longitude, latitude,
                address), new BaseNetListener(11, handler));
    }

    /** The person of the job is picked up (function 23) where the driver is. */
    public static String pickPerson(UiHandler handler, String jobId, String longitude, String latitude,
                                    String address) {
        return post(handler, ActionConfig.Action.PICK_PERSON.getName(), placeParams(jobId, longitude, latitude,
                address), new BaseNetListener(23, handler));
    }

    /** The person of the job is delivered (function 24) where the driver is. */
    public static String deliveryPerson(UiHandler handler, String jobId, String longitude, String latitude,
                                        String address) {
        return post(handler, ActionConfig.Action.DELIVERY_PERSON.getName(), placeParams(jobId, longitude, latitude,
                address), new BaseNetListener(24, handler));
    }

    /** The job's trailer is left (function 20) where the driver is. */
    public static String throwTrailer(UiHandler handler, String jobId, String trailerId, String longitude,
                                      String latitude, String address) {
        return post(handler, ActionConfig.Action.THROW_TRAILER.getName(), trailerParams(jobId, trailerId, longitude,
                latitude, address), new BaseNetListener(20, handler));
    }

    /** The trailer is added to the truck for the job (function 19) where it stands. */
    public static String addTrailer(UiHandler handler, String jobId, String trailerId, String longitude,
                                    String latitude, String address) {
        return post(handler, ActionConfig.Action.ADD_TRAILER.getName(), trailerParams(jobId, trailerId, longitude,
                latitude, address), new BaseNetListener(19, handler));
    }

    /** The job is done and the truck back (function 13). */
    public static String finishJob(UiHandler handler, String jobId) {
        return post(handler, ActionConfig.Action.FINISH_JOB.getName(), params("jobId", jobId),
                new BaseNetListener(13, handler));
    }

    /** The goods of the job are loaded (function 26), without a packing list (the old job page). */
    public static String loadedGoods(UiHandler handler, String jobId) {
        return post(handler, "loadedGoods", params("jobId", jobId), new BaseNetListener(26, handler));
    }

    /** The trailers the driver's jobs may add now (function 36): data {list: [BranchModel]}. */
    public static String getMyTrailersAction(UiHandler handler) {
        return post(handler, ActionConfig.Action.GET_MY_TRAILERS.getName(), params(),
                new BaseNetListener(36, handler));
    }

    /** Changes the login password (function 17); the old one must match. */
    public static String updatePassword(UiHandler handler, String oldPassword, String newPassword) {
        return post(handler, ActionConfig.Action.UPDATE_PASSWORD.getName(),
                params("oldPassword", oldPassword, "newPassword", newPassword), new BaseNetListener(17, handler));
    }

    /** Where VersionCheck asks for the newest version: {code, errMsg, data {versionCode, versionName, downloadUrl, description}}. */
    public static String getVersionCheckUrl() {
        return serverUrl + "/versionCheck";
    }

    private static JSONObject placeParams(String jobId, String longitude, String latitude, String address) {
        return params("jobId", jobId, "longitude", longitude, "latitude", latitude, "address", address);
    }

    private static JSONObject trailerParams(String jobId, String trailerId, String longitude, String latitude,
                                            String address) {
        return params("jobId", jobId, "trailerId", trailerId, "longitude", longitude, "latitude", latitude,
                "address", address);
    }
}
