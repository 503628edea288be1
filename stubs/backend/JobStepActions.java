package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The backend stand-in's job step actions: file uploads (kept, answered with their id), the
 * container number, tallying (cargo details, then the tally), the packing list, the receipt (its
 * barcode and the customer's sign code are computed from the job), the exception report and the
 * estimated time. Each submission is checked for the fields it needs, recorded against its job
 * in the state's "jobSubmissions", and moves the job on where it is a step (OrderActions.jobStep).
 */
public class JobStepActions {

    /** What an upload may be for (the app's ActionConfig names). */
    static final List<String> UPLOAD_PURPOSES = Arrays.asList(
            "submitContainerNo", "submitSign", "reportException", "addTallying", "addTallyingDetail");
    static final List<String> CONTAINER_STATES = Arrays.asList("完好", "轻度残损", "重度残损");
    static final List<String> EXCEPTION_TYPES = Arrays.asList("提柜异常", "装货/送货异常", "车辆异常", "签收异常", "理货异常");
    static final List<String> EXCEPTION_REASONS = Arrays.asList(
            "交通拥堵", "交通事故", "车辆违章", "车辆故障", "箱体残损", "货物残损", "其它");
    static final String CONTAINER_NO_PATTERN = "[A-Za-z]{4}\\d{7}|\\d{7}";
    static final String TIME_PATTERN = "yyyy-MM-dd HH:mm";

    static void register(final Backend backend) {
        backend.register("uploadFile", request -> {
            String purpose = request.field("actionName");
            if (!UPLOAD_PURPOSES.contains(purpose)) {
                throw new Backend.Refusal("未知的上传用途" + purpose);
            }
            byte[] file = file(request);
            if (file == null || file.length == 0) {
                throw new Backend.Refusal("上传的文件为空");
            }
            return backend.keepUpload(file);
        });

        backend.register("submitContainerNo", request -> {
            JSONObject job = OrderActions.jobOfRequest(backend, request);
            String businessType = request.field("businessType");
            String containerNo = request.field("containerNo");
            String containerState = request.opt("containerState");
            if (!"qrxh".equals(businessType) && !"bxh".equals(businessType)) {
                throw new Backend.Refusal("业务类型有误");
            }
            if ("qrxh".equals(businessType) && !containerNo.equalsIgnoreCase(job.optString("containerNo"))) {
                throw new Backend.Refusal("箱号与任务不符");
            }
            if ("bxh".equals(businessType) && !containerNo.matches(CONTAINER_NO_PATTERN)) {
                throw new Backend.Refusal("箱号格式有误");
            }
            if (!containerState.isEmpty() && !CONTAINER_STATES.contains(containerState)) {
                throw new Backend.Refusal("箱体状态有误");
            }
            String frontPic = keepFile(backend, request, "请上传箱体正面照片");
            List<String> fileIds = fileIds(backend, request, 0, 1);
            JSONObject result = OrderActions.jobStep(backend, request, OrderActions.SUBMIT_CONTAINER_NO,
                    OrderActions.ACCEPT_CONFIRM, OrderActions.DISPATCH_CAR);
            record(backend, job, "submitContainerNo", request, frontPic, fileIds);
            return result;
        });

        backend.register("addTallyingDetail", request -> {
            String flag = request.field("associateFlag");
            request.field("cargoName");
            positiveInt(request, "cargoCount", "件数有误");
            List<String> fileIds = fileIds(backend, request, 0, 4);
            JSONObject detail = new JSONObject(request.fields).put("driverId", driverId(request))
                    .put(FILE_IDS, new JSONArray(fileIds));
            detail.remove("sessionId");
            JSONArray details = backend.array("tallyingDetails");
            for (int i = details.length() - 1; i >= 0; i--) {
                if (flag.equals(details.getJSONObject(i).optString("associateFlag"))) {
                    details.remove(i);
                }
            }
            details.put(detail);
            return new JSONObject().put("associateFlag", flag);
        });

        backend.register("addTallying", request -> {
            JSONObject job = OrderActions.jobOfRequest(backend, request);
            request.field("containerNo");
            request.field("sealNo1");
            JSONArray details = new JSONArray();
            for (String flag : list(request.opt("detailFlags"))) {
                JSONObject detail = tallyingDetail(backend, flag);
                if (detail == null || !driverId(request).equals(detail.optString("driverId"))) {
                    throw new Backend.Refusal("货物信息未提交，请重新提交");
                }
                details.put(detail);
            }
            String beforePic = keepFile(backend, request, "请上传理货前照片");
            List<String> fileIds = fileIds(backend, request, 1, 9);
            JSONObject result = OrderActions.jobStep(backend, request, OrderActions.TALLING, OrderActions.ARRIVED);
            record(backend, job, "addTallying", request, beforePic, fileIds).put("tallyingDetails", details);
            return result;
        });

        backend.register("finishLoading", request -> {
            JSONObject job = OrderActions.jobOfRequest(backend, request);
            pastTime(request, "receiptTime", "装箱时间");
            List<String> fileIds = fileIds(backend, request, 4, 4);
            JSONObject result = OrderActions.jobStep(backend, request, OrderActions.LOADED,
                    OrderActions.ARRIVED, OrderActions.TALLING);
            record(backend, job, "finishLoading", request, null, fileIds);
            return result;
        });

        backend.register("loadedGoods", request -> OrderActions.jobStep(backend, request, OrderActions.LOADED,
                OrderActions.ARRIVED, OrderActions.TALLING));

        backend.register("getReceiptBarcode", request -> receiptBarcode(OrderActions.jobOfRequest(backend, request)));

        backend.register("validateSignCode", request -> {
            JSONObject job = jobOfBill(backend, request, request.field("billNo"), request.field("containerNo"));
            if (!signCode(job).equals(request.field("code"))) {
                throw new Backend.Refusal("验证码错误");
            }
            return new JSONObject();
        });

        backend.register("submitSign", request -> {
            JSONObject job = OrderActions.jobOfRequest(backend, request);
            if (!receiptBarcode(job).equalsIgnoreCase(request.field("receiptNo"))) {
                throw new Backend.Refusal("签收单号与任务不符");
            }
            pastTime(request, "receiptTime", "签收时间");
            String code = request.opt("verificationCode");
            if (!code.isEmpty() && !signCode(job).equals(code)) {
                throw new Backend.Refusal("验证码错误");
            }
            List<String> fileIds = fileIds(backend, request, 1, 9);
            JSONObject result = OrderActions.jobStep(backend, request, OrderActions.SIGNED,
                    OrderActions.ARRIVED, OrderActions.TALLING);
            record(backend, job, "submitSign", request, null, fileIds);
            return result;
        });

        backend.register("reportException", request -> {
            JSONObject job = OrderActions.jobOfRequest(backend, request);
            if (!EXCEPTION_TYPES.contains(request.field("exceptionType"))) {
                throw new Backend.Refusal("异常类型有误");
            }
            if (!EXCEPTION_REASONS.contains(request.field("exceptionReason"))) {
                throw new Backend.Refusal("异常原因有误");
            }
            if (request.number("delayTime") < 0) {
                throw new Backend.Refusal("延误时间有误");
            }
            byte[] voice = file(request);
            String voiceId = voice == null || voice.length == 0 ? null : backend.keepUpload(voice);
            List<String> fileIds = fileIds(backend, request, 1, 8);
            record(backend, job, "reportException", request, voiceId, fileIds);
            return new JSONObject();
        });

        backend.register("submitEstimateTime", request -> {
            JSONObject job = OrderActions.jobOfRequest(backend, request);
            if (request.number("startTime") <= 0) {
                throw new Backend.Refusal("开始时间有误");
            }
            double hours = request.number("estimateTime");
            if (hours <= 0 || hours > 99.9) {
                throw new Backend.Refusal("预计时间须在0到99.9小时之间");
            }
            record(backend, job, "submitEstimateTime", request, null, new ArrayList<String>());
            return new JSONObject();
        });
    }

    static final String FILE_IDS = "fileIds";

    /** The receipt barcode of a job: "HD" and its job code. */
    public static String receiptBarcode(JSONObject job) {
        return "HD" + job.optString("jobCode");
    }

    /** The customer's sign code of a job: six digits from its bill and container numbers. */
    public static String signCode(JSONObject job) {
        int hash = (job.optString("billNo") + "|" + job.optString("containerNo").toUpperCase(Locale.ROOT)).hashCode();
        return String.format(Locale.ROOT, "%06d", Math.floorMod(hash, 1000000));
    }

    /** Any job with the id (whoever's it is), or null. */
    public static JSONObject job(Backend backend, String jobId) throws Exception {
        JSONArray orders = backend.array("orders");
        for (int i = 0; i < orders.length(); i++) {
            JSONArray jobs = orders.getJSONObject(i).optJSONArray("jobList");
            for (int j = 0; jobs != null && j < jobs.length(); j++) {
                if (jobId.equals(jobs.getJSONObject(j).optString("jobId"))) {
                    return jobs.getJSONObject(j);
                }
            }
        }
        return null;
    }

    /** The submissions recorded for the job with the action (all actions when action is null), oldest first. */
    public static List<JSONObject> submissions(Backend backend, String jobId, String action) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        JSONArray all = backend.array("jobSubmissions");
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = all.getJSONObject(i);
            if (item.optString("jobId").equals(jobId) && (action == null || action.equals(item.optString("action")))) {
                found.add(item);
            }
        }
        return found;
    }

    /** The cargo detail sent with the flag, or null. */
    public static JSONObject tallyingDetail(Backend backend, String flag) throws Exception {
        JSONArray details = backend.array("tallyingDetails");
        for (int i = 0; i < details.length(); i++) {
            if (flag.equals(details.getJSONObject(i).optString("associateFlag"))) {
                return details.getJSONObject(i);
            }
        }
        return null;
    }

    /** The driver's job of the bill and container numbers, in an order under way. */
    private static JSONObject jobOfBill(Backend backend, Backend.Request request, String billNo, String containerNo)
            throws Exception {
        JSONArray orders = backend.array("orders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            if (!driverId(request).equals(order.optString("driverId"))) {
                continue;
            }
            JSONArray jobs = order.optJSONArray("jobList");
            for (int j = 0; jobs != null && j < jobs.length(); j++) {
                JSONObject job = jobs.getJSONObject(j);
                if (billNo.equals(job.optString("billNo")) && containerNo.equalsIgnoreCase(job.optString("containerNo"))) {
                    return job;
                }
            }
        }
        throw new Backend.Refusal("提单号或箱号不存在");
    }

    /** Records the submission against the job: its fields, the file sent with it and the uploaded files' ids. */
    private static JSONObject record(Backend backend, JSONObject job, String action, Backend.Request request,
                                     String fileId, List<String> fileIds) throws Exception {
        JSONObject fields = new JSONObject();
        for (Map.Entry<String, String> field : request.fields.entrySet()) {
            if (!"sessionId".equals(field.getKey()) && !FILE_IDS.equals(field.getKey())) {
                fields.put(field.getKey(), field.getValue());
            }
        }
        JSONObject submission = new JSONObject()
                .put("jobId", job.optString("jobId"))
                .put("action", action)
                .put("driverId", driverId(request))
                .put("time", System.currentTimeMillis())
                .put("fields", fields)
                .put("file", fileId == null ? JSONObject.NULL : fileId)
                .put(FILE_IDS, new JSONArray(fileIds));
        backend.array("jobSubmissions").put(submission);
        return submission;
    }

    /** Keeps the request's file (field "file") and answers its upload id; refused when there is none. */
    private static String keepFile(Backend backend, Backend.Request request, String missing) throws Backend.Refusal {
        byte[] file = file(request);
        if (file == null || file.length == 0) {
            throw new Backend.Refusal(missing);
        }
        return backend.keepUpload(file);
    }

    /** The request's file (form field "file"), or null. */
    private static byte[] file(Backend.Request request) {
        return request.files.get("file");
    }

    /** The request's uploaded file ids (comma separated), each one kept, between min and max of them. */
    private static List<String> fileIds(Backend backend, Backend.Request request, int min, int max)
            throws Backend.Refusal {
        List<String> ids = list(request.opt(FILE_IDS));
        if (ids.size() < min || ids.size() > max) {
            throw new Backend.Refusal(min == max ? "照片须为" + min + "张" : "照片数量须在" + min + "到" + max + "张之间");
        }
        for (String id : ids) {
            if (backend.upload(id) == null) {
                throw new Backend.Refusal("文件不存在" + id);
            }
        }
        return ids;
    }

    private static List<String> list(String joined) {
        List<String> items = new ArrayList<>();
        for (String item : joined.split(",")) {
            if (!item.trim().isEmpty()) {
                items.add(item.trim());
            }
        }
        return items;
    }

    private static void positiveInt(Backend.Request request, String name, String message) throws Backend.Refusal {
        try {
            if (Integer.parseInt(request.field(name)) <= 0) {
                throw new Backend.Refusal(message);
            }
        } catch (NumberFormatException e) {
            throw new Backend.Refusal(message);
        }
    }

    /** A time in TIME_PATTERN that has come (a minute's grace); refused otherwise. */
    private static long pastTime(Backend.Request request, String name, String label) throws Backend.Refusal {
        long time;
        try {
            time = new SimpleDateFormat(TIME_PATTERN, Locale.ROOT).parse(request.field(name)).getTime();
        } catch (ParseException e) {
            throw new Backend.Refusal(label + "格式有误");
        }
        if (time > System.currentTimeMillis() + 60 * 1000) {
            throw new Backend.Refusal(label + "不能晚于当前时间");
        }
        return time;
    }

    private static String driverId(Backend.Request request) {
        return request.account.optString("driverId");
    }

}
