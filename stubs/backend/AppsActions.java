package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The backend stand-in's driver figures and the all-apps lookups: a driver's output figures and
 * daily output list (computed from the state's "driverOutputs"), today's oil prices and weather by
 * city, and the violations of one of the enterprise's cars by plate.
 */
class AppsActions {

    static void register(final Backend backend) {
        backend.register("getDriverMessage", request -> {
            JSONObject driver = ownDriver(backend, request);
            double output = 0;
            int jobs = 0;
            int unpaid = 0;
            for (JSONObject day : outputsOf(backend, driver.optString("driverId"))) {
                output += day.optDouble("output", 0);
                jobs++;
                if (pending(day) > 0) {
                    unpaid++;
                }
            }
            return new JSONObject()
                    .put("name", driver.optString("personName"))
                    .put("employeenumber", driver.optString("employeeNumber"))
                    .put("telephone", driver.optString("telephone"))
                    .put("totalReportPrice", output)
                    .put("totalJob", jobs)
                    .put("noMoney", unpaid);
        });
        backend.register("getDriverDailyOutput", request -> {
            JSONObject driver = ownDriver(backend, request);
            JSONArray list = new JSONArray();
            for (JSONObject day : outputsOf(backend, driver.optString("driverId"))) {
                list.put(new JSONObject()
                        .put("date", day.optString("date"))
                        .put("car_num", day.optString("car_num"))
                        .put("line", day.optString("line"))
                        .put("output", day.optDouble("output", 0))
                        .put("payment", day.optDouble("payment", 0))
                        .put("pending_payment", pending(day)));
            }
            return new JSONObject().put("list", list);
        });
        backend.register("getOilPrice", request -> {
            JSONObject prices = byCity(backend, "oilPrices", request.field("city"));
            if (prices == null) {
                throw new Backend.Refusal("暂无" + request.field("city") + "的油价");
            }
            return new JSONObject()
                    .put("city", prices.optString("city"))
                    .put("gasoline90", prices.optDouble("gasoline90"))
                    .put("gasoline93", prices.optDouble("gasoline93"))
                    .put("gasoline97", prices.optDouble("gasoline97"))
                    .put("diesel0", prices.optDouble("diesel0"));
        });
        backend.register("getWeather", request -> {
            JSONObject weather = byCity(backend, "weather", request.field("city"));
            if (weather == null) {
                throw new Backend.Refusal("暂无" + request.field("city") + "的天气");
            }
            return new JSONObject(weather.toString());
        });
        backend.register("getViolations", request -> {
            String plateNum = request.field("plateNum");
            JSONObject car = backend.find("cars", "plateNum", plateNum);
            if (car == null || !car.optString("enterpriseId").equals(request.account.optString("enterpriseId"))) {
                throw new Backend.Refusal("本企业没有车辆" + plateNum);
            }
            JSONArray list = new JSONArray();
            JSONArray violations = backend.state.optJSONArray("violations");
            for (int i = 0; violations != null && i < violations.length(); i++) {
                JSONObject violation = violations.getJSONObject(i);
                if (plateNum.equals(violation.optString("plateNum"))) {
                    list.put(new JSONObject(violation.toString()));
                }
            }
            return new JSONObject().put("list", list);
        });
    }

    /** The driver the request names, who must be the session's own driver. */
    private static JSONObject ownDriver(Backend backend, Backend.Request request) throws Backend.Refusal {
        String driverId = request.field("driverId");
        JSONObject driver = backend.find("accounts", "driverId", driverId);
        if (driver == null) {
            throw new Backend.Refusal("司机不存在");
        }
        if (!driverId.equals(request.account.optString("driverId"))) {
            throw new Backend.Refusal("只能查询本人的产值");
        }
        return driver;
    }

    /** The driver's days of output, by date. */
    private static List<JSONObject> outputsOf(Backend backend, String driverId) throws JSONException {
        List<JSONObject> days = new ArrayList<>();
        JSONArray outputs = backend.state.optJSONArray("driverOutputs");
        for (int i = 0; outputs != null && i < outputs.length(); i++) {
            JSONObject day = outputs.getJSONObject(i);
            if (driverId.equals(day.optString("driverId"))) {
                days.add(day);
            }
        }
        Collections.sort(days, (a, b) -> a.optString("date").compareTo(b.optString("date")));
        return days;
    }

    private static double pending(JSONObject day) {
        return Math.max(0, day.optDouble("output", 0) - day.optDouble("payment", 0));
    }

    /** The entry of the array for the city; "上海" and "上海市" name the same city. */
    private static JSONObject byCity(Backend backend, String array, String city) throws JSONException {
        JSONArray items = backend.state.optJSONArray(array);
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (cityName(item.optString("city")).equals(cityName(city))) {
                return item;
            }
        }
        return null;
    }

    private static String cityName(String city) {
        String name = city.trim();
        return name.endsWith("市") ? name.substring(0, name.length() - 1) : name;
    }
}
