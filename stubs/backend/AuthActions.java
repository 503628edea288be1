package backend;

import org.json.JSONObject;

/**
 * The backend stand-in's sign-in actions: login (by password, or after a face verification) and
 * the user id of an account.
 */
class AuthActions {

    static void register(final Backend backend) {
        backend.register("login", false, request -> {
            JSONObject account = account(backend, request);
            boolean face = "1".equals(request.opt("isFaceLogin"));
            if (!face && !account.optString("password").equals(request.field("password"))) {
                throw new Backend.Refusal("密码错误");
            }
            return new JSONObject()
                    .put("sessionId", backend.openSession(account))
                    .put("personName", account.optString("personName"))
                    .put("driverId", account.optString("driverId"))
                    .put("userId", account.optString("userId"));
        });
        backend.register("getUserId", false, request ->
                new JSONObject().put("userId", account(backend, request).optString("userId")));
    }

    /** The account named by the request's enterprise id and user name. */
    static JSONObject account(Backend backend, Backend.Request request) throws Backend.Refusal {
        String enterpriseId = request.field("enterpriseId");
        String userName = request.field("userName");
        JSONObject account = backend.find("accounts", "userName", userName);
        if (account == null || !account.optString("enterpriseId").equals(enterpriseId)) {
            throw new Backend.Refusal("企业号或账号不存在");
        }
        return account;
    }
}
