package backend;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The backend stand-in's car hand-over and oil actions: the enterprise's cars (incrementally, by
 * the last query time), accepting a free car (which opens a hand-over, a "transition"), returning
 * it with that transition, and the oil records of a held car.
 */
class CarActions {

    /** A car's status: held by a driver (接车) or returned and free (交车). */
    static final int ACCEPTED = 3;
    static final int RETURNED = 4;

    static void register(final Backend backend) {
        backend.register("getCars", request -> {
            long lastQueryTime = Backend.parseLong(request.opt("lastQueryTime"));
            String enterpriseId = request.account.optString("enterpriseId");
            long now = System.currentTimeMillis();
            JSONArray list = new JSONArray();
            JSONArray cars = backend.state.optJSONArray("cars");
            for (int i = 0; cars != null && i < cars.length(); i++) {
                JSONObject car = cars.getJSONObject(i);
                if (enterpriseId.equals(car.optString("enterpriseId"))
                        && car.optLong("updateTime") >= lastQueryTime) {
                    list.put(new JSONObject()
                            .put("truckId", car.optString("truckId"))
                            .put("plateNum", car.optString("plateNum"))
                            .put("status", car.optInt("status", RETURNED))
                            .put("driverId", car.optString("driverId"))
                            .put("driverName", car.optString("driverName"))
                            .put("mileage", car.optDouble("mileage", 0))
                            .put("transitionId", car.optString("transitionId")));
                }
            }
            return new JSONObject().put("queryTime", now).put("list", list);
        });

        backend.register("acceptCar", request -> {
            JSONObject car = car(backend, request);
            double mileage = mileage(request);
            photo(backend, request);
            String driverId = request.account.optString("driverId");
            JSONObject held = openTransitionOf(backend, driverId);
            if (held != null) {
                throw new Backend.Refusal("您已接车辆" + plateOf(backend, held) + "，请先交车");
            }
            if (car.optInt("status", RETURNED) == ACCEPTED) {
                // The app's list still showed the car free: its data is out of date.
                throw new Backend.Refusal(-3, "该车辆已被" + car.optString("driverName") + "接走");
            }
            JSONObject transition = new JSONObject()
                    .put("transitionId", "T" + (backend.array("transitions").length() + 1))
                    .put("truckId", car.optString("truckId"))
                    .put("driverId", driverId)
                    .put("driverName", request.account.optString("personName"))
                    .put("acceptTime", System.currentTimeMillis())
                    .put("acceptMileage", mileage)
                    .put("acceptPlace", request.opt("meetPlace"))
                    .put("acceptPhoto", request.opt("photoId"))
                    .put("returnTime", 0L);
            backend.array("transitions").put(transition);
            update(car, ACCEPTED, request.account, mileage, transition.optString("transitionId"));
            return new JSONObject().put("transitionId", transition.optString("transitionId"));
        });

        backend.register("returnCar", request -> {
            JSONObject car = car(backend, request);
            double mileage = mileage(request);
            String transitionId = request.opt("transitionId");
            JSONObject transition = backend.find("transitions", "transitionId", transitionId);
            if (transitionId.isEmpty() || transition == null || transition.optLong("returnTime") > 0
                    || !transition.optString("truckId").equals(car.optString("truckId"))
                    || !transition.optString("driverId").equals(request.account.optString("driverId"))) {
                throw new Backend.Refusal("未找到该车辆的接车记录，无法交车");
            }
            photo(backend, request);
            transition.put("returnTime", System.currentTimeMillis())
                    .put("returnMileage", mileage)
                    .put("returnPlace", request.opt("meetPlace"))
                    .put("returnPhoto", request.opt("photoId"));
            update(car, RETURNED, request.account, mileage, "");
            return new JSONObject();
        });

        backend.register("addOil", request -> {
            JSONObject car = car(backend, request);
            long addDate = Backend.parseLong(request.field("addDate"));
            String driverId = request.account.optString("driverId");
            if (heldAt(backend, car.optString("truckId"), driverId, addDate) == null) {
                // The app thinks the driver holds the car; the backend knows otherwise.
                throw new Backend.Refusal(-3, "您在加油时未接该车辆，请重新接车");
            }
            double distance = request.number("distance");
            double gasLitre = request.number("gasLitre");
            double price = request.number("price");
            if (distance < 0 || gasLitre <= 0 || price <= 0) {
                throw new Backend.Refusal("加油信息有误");
            }
            String gasStation = request.field("gasStation");
            String gasType = request.field("gasType");
            photo(backend, request);
            JSONObject oil = new JSONObject()
                    .put("oilId", "O" + (backend.array("oilRecords").length() + 1))
                    .put("truckId", car.optString("truckId"))
                    .put("driverId", driverId)
                    .put("driverName", request.account.optString("personName"))
                    .put("addDate", addDate)
                    .put("gasStation", gasStation)
                    .put("distance", distance)
                    .put("gasType", gasType)
                    .put("gasLitre", gasLitre)
                    .put("price", price)
                    .put("photoId", request.opt("photoId"));
            backend.array("oilRecords").put(oil);
            return new JSONObject().put("oilId", oil.optString("oilId"));
        });
    }

    /** The car the request names, of the account's enterprise. */
    private static JSONObject car(Backend backend, Backend.Request request) throws Backend.Refusal {
        JSONObject car = backend.find("cars", "truckId", request.field("truckId"));
        if (car == null || !car.optString("enterpriseId").equals(request.account.optString("enterpriseId"))) {
            throw new Backend.Refusal("车辆不存在");
        }
        return car;
    }

    private static double mileage(Backend.Request request) throws Backend.Refusal {
        double mileage = request.number("meetMileage");
        if (mileage < 0) {
            throw new Backend.Refusal("里程数不能小于0km");
        }
        return mileage;
    }

    /** Keeps the request's dashboard photo (a field "photoId" is set to its id); refuses without one. */
    private static void photo(Backend backend, Backend.Request request) throws Exception {
        byte[] photo = request.files.get("photo");
        if (photo == null || photo.length == 0) {
            throw new Backend.Refusal("缺少仪表盘照片");
        }
        request.fields.put("photoId", backend.keepUpload(photo));
    }

    private static void update(JSONObject car, int status, JSONObject account, double mileage, String transitionId)
            throws Exception {
        car.put("status", status)
                .put("driverId", account.optString("driverId"))
                .put("driverName", account.optString("personName"))
                .put("mileage", mileage)
                .put("transitionId", transitionId)
                .put("updateTime", System.currentTimeMillis());
    }

    /** The driver's open hand-over, or null. */
    private static JSONObject openTransitionOf(Backend backend, String driverId) throws Exception {
        JSONArray transitions = backend.array("transitions");
        for (int i = 0; i < transitions.length(); i++) {
            JSONObject transition = transitions.getJSONObject(i);
            if (driverId.equals(transition.optString("driverId")) && transition.optLong("returnTime") == 0) {
                return transition;
            }
        }
        return null;
    }

    /** The driver's hand-over of the truck that covers the time, or null. */
    private static JSONObject heldAt(Backend backend, String truckId, String driverId, long time) throws Exception {
        JSONArray transitions = backend.array("transitions");
        for (int i = 0; i < transitions.length(); i++) {
            JSONObject transition = transitions.getJSONObject(i);
            long returnTime = transition.optLong("returnTime");
            if (truckId.equals(transition.optString("truckId")) && driverId.equals(transition.optString("driverId"))
                    && transition.optLong("acceptTime") <= time && (returnTime == 0 || time <= returnTime)) {
                return transition;
            }
        }
        return null;
    }

    private static String plateOf(Backend backend, JSONObject transition) {
        JSONObject car = backend.find("cars", "truckId", transition.optString("truckId"));
        return car == null ? "" : car.optString("plateNum");
    }


}
