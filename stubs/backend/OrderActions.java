package backend;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The backend stand-in's truck orders and jobs: the driver's orders (incrementally, by the last
 * query time), taking an order by its number or a job's barcode, accepting, rejecting and
 * dispatching an order, the job steps (each accepted only in the job status that allows it and
 * only when it is the job's turn, moving the job on, its double-job half with it, and the order to
 * finished once every job is done), the trailers, the version check and the password change.
 * An order that is no longer the driver's or no longer under way answers -3 (data expired).
 */
class OrderActions {

    // Order statuses (the app's TruckOrderStatus)
    static final int ORDER_ASSIGNED = 1;
    static final int ORDER_ACCEPT_CONFIRM = 2;
    static final int ORDER_DISPATCH_CAR = 3;
    static final int ORDER_FINISHED = 4;
    static final int ORDER_REJECT = 5;

    // Job statuses (the app's JobStatus)
    static final int ACCEPT_CONFIRM = 2;
    static final int DISPATCH_CAR = 3;
    static final int SUBMIT_CONTAINER_NO = 10;
    static final int ARRIVED = 11;
    static final int TALLING = 12;
    static final int LOADED = 13;
    static final int SIGNED = 14;
    static final int ADD_TRAILER = 15;
    static final int THROW_TRAILER = 16;
    static final int PICK_PERSON = 17;
    static final int DELIVERY_PERSON = 18;
    static final int FINISHED = 20;

    // Job types (the app's JobType)
    static final int TYPE_PICK_PERSON = 3;
    static final int TYPE_ADD_TRAILER = 4;

    static void register(final Backend backend) {
        backend.register("getMyTruckOrders", request -> {
            long lastQueryTime = Backend.parseLong(request.opt("lastQueryTime"));
            long queryTime = tick(backend);
            JSONArray list = new JSONArray();
            JSONArray orders = backend.array("orders");
            for (int i = 0; i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                if (isDriversOrder(order, request) && order.optLong("updateTime") > lastQueryTime) {
                    list.put(new JSONObject(order.toString()));
                }
            }
            return new JSONObject().put("queryTime", queryTime).put("list", list);
        });

        backend.register("receiveJobByBarcode", request -> {
            String code = request.field("code");
            JSONObject order = orderOfCode(backend, code);
            if (order == null) {
                throw new Backend.Refusal("单号不存在");
            }
            String driverId = request.account.optString("driverId");
            if (driverId.equals(order.optString("driverId"))) {
                throw new Backend.Refusal("该单已在您的任务中");
            }
            if (!order.optString("driverId").isEmpty() || order.optInt("status") != ORDER_ASSIGNED) {
                throw new Backend.Refusal("该单已被接走");
            }
            JSONObject car = heldCar(backend, driverId);
            if (car == null) {
                throw new Backend.Refusal("请先接车");
            }
            order.put("driverId", driverId)
                    .put("plateNum", car.optString("plateNum"))
                    .put("assignTime", System.currentTimeMillis());
            setOrderStatus(backend, order, ORDER_ACCEPT_CONFIRM);
            return new JSONObject().put("mainJobId", order.optString("mainJobId"));
        });

        backend.register("acceptConfirm", request -> {
            JSONObject order = driversOrder(backend, request, ORDER_ASSIGNED);
            setOrderStatus(backend, order, ORDER_ACCEPT_CONFIRM);
            return new JSONObject();
        });

        backend.register("rejectTruckOrder", request -> {
            JSONObject order = driversOrder(backend, request, ORDER_ASSIGNED);
            order.put("returnReason", request.field("returnReason"));
            setOrderStatus(backend, order, ORDER_REJECT);
            return new JSONObject();
        });

        backend.register("dispatchCar", request -> {
            JSONObject order = driversOrder(backend, request, ORDER_ACCEPT_CONFIRM);
            setOrderStatus(backend, order, ORDER_DISPATCH_CAR);
            return new JSONObject();
        });

        backend.register("sendDeliveryMessage", request -> {
            JSONObject order = driversOrder(backend, request, ORDER_ACCEPT_CONFIRM, ORDER_DISPATCH_CAR);
            order.put("deliveryMessageSent", true);
            return new JSONObject();
        });

        backend.register("pickPerson", request -> {
            JSONObject job = jobOfRequest(backend, request);
            if (job.optInt("jobType") != TYPE_PICK_PERSON) {
                throw new Backend.Refusal("该任务不是接人任务");
            }
            place(job, request, "pick");
            return jobStep(backend, request, PICK_PERSON, ACCEPT_CONFIRM, DISPATCH_CAR);
        });

        backend.register("deliveryPerson", request -> {
            place(jobOfRequest(backend, request), request, "delivery");
            return jobStep(backend, request, DELIVERY_PERSON, PICK_PERSON);
        });

        backend.register("submitArrive", request -> {
            place(jobOfRequest(backend, request), request, "arrive");
            return jobStep(backend, request, ARRIVED, SUBMIT_CONTAINER_NO);
        });

        backend.register("addTrailer", request -> {
            JSONObject job = jobOfRequest(backend, request);
            if (job.optInt("jobType") != TYPE_ADD_TRAILER) {
                throw new Backend.Refusal("该任务不是加挂任务");
            }
            JSONObject trailer = trailerOf(backend, job);
            if (!trailer.optString("id").equals(request.field("trailerId"))) {
                throw new Backend.Refusal("挂车与任务不符");
            }
            if (!trailer.optString("driverId").isEmpty()) {
                throw new Backend.Refusal("该挂车已被加挂");
            }
            JSONObject result = jobStep(backend, request, ADD_TRAILER, ACCEPT_CONFIRM, DISPATCH_CAR, ARRIVED, TALLING);
            trailer.put("driverId", request.account.optString("driverId"));
            return result;
        });

        backend.register("throwTrailer", request -> {
            JSONObject job = jobOfRequest(backend, request);
            if (job.optInt("trailerAllowed") != 1) {
                throw new Backend.Refusal("该任务不允许甩挂");
            }
            JSONObject trailer = trailerOf(backend, job);
            if (!trailer.optString("id").equals(request.field("trailerId"))) {
                throw new Backend.Refusal("挂车与任务不符");
            }
            JSONObject result = jobStep(backend, request, THROW_TRAILER, LOADED, SIGNED);
            trailer.put("driverId", "")
                    .put("address", request.opt("address"))
                    .put("longitude", request.number("longitude"))
                    .put("latitude", request.number("latitude"));
            return result;
        });

        backend.register("finishJob", request -> {
            JSONObject job = jobOfRequest(backend, request);
            if (job.optInt("trailerAllowed") == 1 && job.optInt("status") != ADD_TRAILER) {
                // a job that may leave its trailer ends by throwing it
                return jobStep(backend, request, FINISHED, ADD_TRAILER);
            }
            return jobStep(backend, request, FINISHED, LOADED, SIGNED, ADD_TRAILER);
        });

        backend.register("getMyTrailers", request -> {
            JSONArray list = new JSONArray();
            JSONArray orders = backend.array("orders");
            for (int i = 0; i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                if (!isDriversOrder(order, request) || !isUnderWay(order)) {
                    continue;
                }
                JSONArray jobs = order.getJSONArray("jobList");
                for (int j = 0; j < jobs.length(); j++) {
                    JSONObject job = jobs.getJSONObject(j);
                    JSONObject trailer = backend.find("trailers", "id", job.optString("trailerId"));
                    if (job.optInt("jobType") == TYPE_ADD_TRAILER && isInTurn(order, job)
                            && isOneOf(job.optInt("status"), ACCEPT_CONFIRM, DISPATCH_CAR, ARRIVED, TALLING)
                            && trailer != null && trailer.optString("driverId").isEmpty()) {
                        list.put(new JSONObject()
                                .put("id", trailer.optString("id"))
                                .put("tailerno", trailer.optString("tailerno"))
                                .put("jobId", job.optString("jobId"))
                                .put("billNo", job.optString("billNo"))
                                .put("containerNo", job.optString("containerNo"))
                                .put("address", trailer.optString("address"))
                                .put("longitude", trailer.optDouble("longitude", 0))
                                .put("latitude", trailer.optDouble("latitude", 0))
                                .put("contactMan", job.optString("contactMan"))
                                .put("contactPhone", job.optString("contactPhone")));
                    }
                }
            }
            return new JSONObject().put("list", list);
        });

        backend.register("versionCheck", false, request -> {
            JSONObject version = backend.state.optJSONObject("version");
            if (version == null) {
                throw new Backend.Refusal("暂无版本信息");
            }
            return version;
        });

        backend.register("updatePassword", request -> {
            String oldPassword = request.field("oldPassword");
            String newPassword = request.field("newPassword");
            if (!request.account.optString("password").equals(oldPassword)) {
                throw new Backend.Refusal("原密码错误");
            }
            if (newPassword.length() < 6) {
                throw new Backend.Refusal("新密码不能少于6位");
            }
            request.account.put("password", newPassword);
            return new JSONObject();
        });
    }

    /**
     * Moves the request's job (field jobId) to the new status, when the job's order is the
     * driver's and under way, it is the job's turn and its status is one of those allowed. A new
     * status other than the container number, tallying and signing (which each half of a double
     * job does itself) moves the job's double-job half too; once every job is done the order is
     * finished. Answers the job's new status. For the job steps of every area.
     */
    static JSONObject jobStep(Backend backend, Backend.Request request, int newStatus, int... allowed)
            throws Exception {
        JSONObject job = jobOfRequest(backend, request);
        JSONObject order = orderOfJob(backend, job);
        if (!isOneOf(job.optInt("status"), allowed)) {
            throw new Backend.Refusal("任务当前状态不能执行该操作");
        }
        job.put("status", newStatus);
        if (newStatus != SUBMIT_CONTAINER_NO && newStatus != TALLING && newStatus != SIGNED) {
            JSONObject relative = relativeJob(order, job);
            if (relative != null && !isFinished(relative.optInt("status"))) {
                relative.put("status", newStatus);
            }
        }
        boolean allFinished = true;
        JSONArray jobs = order.getJSONArray("jobList");
        for (int i = 0; i < jobs.length(); i++) {
            allFinished &= isFinished(jobs.getJSONObject(i).optInt("status"));
        }
        if (allFinished) {
            order.put("status", ORDER_FINISHED);
        }
        order.put("updateTime", tick(backend));
        return new JSONObject().put("jobId", job.optString("jobId")).put("status", newStatus);
    }

    /**
     * The driver's job of the request's jobId, in turn, in an order under way: an unknown job or
     * one whose order is no longer the driver's or under way answers -3, one whose turn has not
     * come is refused.
     */
    static JSONObject jobOfRequest(Backend backend, Backend.Request request) throws Exception {
        String jobId = request.field("jobId");
        JSONArray orders = backend.array("orders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            JSONArray jobs = order.optJSONArray("jobList");
            for (int j = 0; jobs != null && j < jobs.length(); j++) {
                JSONObject job = jobs.getJSONObject(j);
                if (jobId.equals(job.optString("jobId"))) {
                    if (!isDriversOrder(order, request) || !isUnderWay(order)) {
                        throw new Backend.Refusal(-3, "任务单已失效，请刷新任务列表");
                    }
                    if (!isInTurn(order, job)) {
                        throw new Backend.Refusal("未轮到执行的任务不可操作");
                    }
                    return job;
                }
            }
        }
        throw new Backend.Refusal(-3, "任务不存在，请刷新任务列表");
    }

    private static JSONObject orderOfJob(Backend backend, JSONObject job) throws Exception {
        JSONArray orders = backend.array("orders");
        for (int i = 0; i < orders.length(); i++) {
            JSONArray jobs = orders.getJSONObject(i).getJSONArray("jobList");
            for (int j = 0; j < jobs.length(); j++) {
                if (jobs.getJSONObject(j) == job) {
                    return orders.getJSONObject(i);
                }
            }
        }
        throw new IllegalStateException("job without order");
    }

    /** The driver's order of the request's mainJobId in one of the statuses; -3 when it is not the driver's. */
    private static JSONObject driversOrder(Backend backend, Backend.Request request, int... statuses)
            throws Exception {
        JSONObject order = backend.find("orders", "mainJobId", request.field("mainJobId"));
        if (order == null || !isDriversOrder(order, request)) {
            throw new Backend.Refusal(-3, "任务单已失效，请刷新任务列表");
        }
        if (!isOneOf(order.optInt("status"), statuses)) {
            throw new Backend.Refusal("任务单当前状态不能执行该操作");
        }
        return order;
    }

    /** Sets the order's status; an accepted or dispatched order's jobs that have had no step take it. */
    private static void setOrderStatus(Backend backend, JSONObject order, int status) throws Exception {
        order.put("status", status);
        if (status == ORDER_ACCEPT_CONFIRM || status == ORDER_DISPATCH_CAR) {
            JSONArray jobs = order.getJSONArray("jobList");
            for (int i = 0; i < jobs.length(); i++) {
                JSONObject job = jobs.getJSONObject(i);
                if (job.optInt("status") <= DISPATCH_CAR) {
                    job.put("status", status == ORDER_ACCEPT_CONFIRM ? ACCEPT_CONFIRM : DISPATCH_CAR);
                }
            }
        }
        order.put("updateTime", tick(backend));
    }

    /** The order with the number, or whose job has the code (the task barcode); case does not matter. */
    private static JSONObject orderOfCode(Backend backend, String code) throws Exception {
        JSONArray orders = backend.array("orders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            if (code.equalsIgnoreCase(order.optString("mainJobId"))) {
                return order;
            }
            JSONArray jobs = order.getJSONArray("jobList");
            for (int j = 0; j < jobs.length(); j++) {
                if (code.equalsIgnoreCase(jobs.getJSONObject(j).optString("jobCode"))) {
                    return order;
                }
            }
        }
        return null;
    }

    /** The double-job half of the job: the order's double jobs pair up in list order. */
    static JSONObject relativeJob(JSONObject order, JSONObject job) throws Exception {
        if (job.optInt("isDouble") != 1) {
            return null;
        }
        JSONArray jobs = order.getJSONArray("jobList");
        int index = -1;
        int count = 0;
        JSONObject previous = null;
        for (int i = 0; i < jobs.length(); i++) {
            JSONObject item = jobs.getJSONObject(i);
            if (item.optInt("isDouble") != 1) {
                continue;
            }
            if (item == job) {
                index = count;
                if (index % 2 == 1) {
                    return previous;
                }
            } else if (index >= 0) {
                return item;
            }
            previous = item;
            count++;
        }
        return null;
    }

    /** Jobs are worked in list order: every job before this one, but its double-job half, is done. */
    static boolean isInTurn(JSONObject order, JSONObject job) throws Exception {
        JSONObject relative = relativeJob(order, job);
        JSONArray jobs = order.getJSONArray("jobList");
        for (int i = 0; i < jobs.length(); i++) {
            JSONObject item = jobs.getJSONObject(i);
            if (item == job) {
                return true;
            }
            if (item != relative && !isFinished(item.optInt("status"))) {
                return false;
            }
        }
        return false;
    }

    private static boolean isFinished(int status) {
        return status == FINISHED || status == THROW_TRAILER || status == DELIVERY_PERSON;
    }

    private static boolean isDriversOrder(JSONObject order, Backend.Request request) {
        return order.optString("driverId").equals(request.account.optString("driverId"));
    }

    private static boolean isUnderWay(JSONObject order) {
        int status = order.optInt("status");
        return status == ORDER_ACCEPT_CONFIRM || status == ORDER_DISPATCH_CAR;
    }

    private static boolean isOneOf(int value, int... values) {
        for (int v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }

    /** Keeps where the driver did the step. */
    private static void place(JSONObject job, Backend.Request request, String step) throws Exception {
        job.put(step + "Address", request.opt("address"))
                .put(step + "Longitude", request.opt("longitude"))
                .put(step + "Latitude", request.opt("latitude"));
    }

    private static JSONObject trailerOf(Backend backend, JSONObject job) throws Backend.Refusal {
        JSONObject trailer = backend.find("trailers", "id", job.optString("trailerId"));
        if (trailer == null) {
            throw new Backend.Refusal("挂车不存在");
        }
        return trailer;
    }

    /** The car the driver holds (CarActions), or null. */
    private static JSONObject heldCar(Backend backend, String driverId) throws Exception {
        JSONArray cars = backend.array("cars");
        for (int i = 0; i < cars.length(); i++) {
            JSONObject car = cars.getJSONObject(i);
            if (car.optInt("status") == CarActions.ACCEPTED && driverId.equals(car.optString("driverId"))) {
                return car;
            }
        }
        return null;
    }

    /** A time for updateTime and queryTime: now, and always later than the one before. */
    private static long tick(Backend backend) throws Exception {
        long time = Math.max(System.currentTimeMillis(), backend.state.optLong("orderClock") + 1);
        backend.state.put("orderClock", time);
        return time;
    }


}
