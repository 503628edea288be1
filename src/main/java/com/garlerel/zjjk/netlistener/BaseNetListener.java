/*
 * Turns a raw response body into a status code and payload and passes them to sendMsg with
 * FINISHED, keyed by belongFunctionID. onFinished parses the body as JSON, reads the integer
 * "code" field and routes it to one of the on* hooks. Subclasses may override those hooks, and
 * each one calls sendMsg with one of the constants declared here. A parsing failure becomes
 * PARSE_ERROR and a null body becomes EMPTY_RESULT. A session error also clears the stored session
 * id and stops push before it is reported.
 */
package com.garlerel.zjjk.netlistener;

import android.text.TextUtils;

import com.garlerel.sortnetwork.android4task.NetTaskStateListenner;
import com.garlerel.sortnetwork.android4task.UiHandler;
import com.garlerel.zjjk.push.PushUtil;
import com.garlerel.zjjk.util.Logger;
import com.garlerel.zjjk.util.SPUserUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseNetListener extends NetTaskStateListenner {

    /** 未知异常 */
    public static final int ERROR  = -1;
    /** Session过期 */
    public static final int SESSION_ERROR  = -2;
    /** 数据过期 */
    public static final int DATA_EXPIRED  = -3;
    /** 数据错误 */
    public static final int DATA_ERROR  = -4;
    /** 服务端错误 */
    public static final int SERVER_ERROR  = -5;
    /** 数据解析异常 */
    public static final int PARSE_ERROR  = -100;
    /** 无结果 */
    public static final int EMPTY_RESULT  = -101;
    /** 成功 */
    public static final int SUCCESS  = 1;

    public BaseNetListener(int belongFunctionID, UiHandler uiHandler) {
        super(belongFunctionID, uiHandler);
    }

    @Override
    public void onFinished(int responseType, Object obj) {
        // Only RESPONSE_BODY is handled; any other responseType gets no message from this method.
        if (responseType == RESPONSE_BODY) {
            if (obj != null) {
                Logger.i("TruckMarket", "result=" + obj.toString());
                try {
                    // A body that is not a JSON object, or that lacks an integer "code", throws
                    // JSONException and is reported as PARSE_ERROR below.
                    JSONObject jsonObj = new JSONObject(obj.toString());
                    switch (jsonObj.getInt("code")){
                        // 1-请求成功；-1-未知异常；-2-Session验证失败；-3-过期；-4-数据格式错误；-5-服务器异常
                        case -1:
                            // Codes -1 and -4 both map to ERROR; a missing "errMsg" field here
                            // also ends in PARSE_ERROR.
                            String msg = jsonObj.getString("errMsg");
                            onResultErrored(msg);
                            break;
                        case -4:
                            msg = jsonObj.getString("errMsg");
                            onResultErrored(msg);
                            break;
                        case -3:
                            msg = jsonObj.getString("errMsg");
                            onDataExpired(msg);
                            break;
                        case -2:
                            // Passes no message text, because this hook handles the sign-out side
                            // effects.
                            onSessionErrored();
                            break;
                        case -5:
                            msg = jsonObj.getString("errMsg");
                            onResultServerError(msg);
                            break;
                        case 1:
                            Logger.i("wrstest","belongFunctionID = " + belongFunctionID);
                            // the receipt barcode request returns a plain string in "data"
                            if (belongFunctionID == 32) {
                                // optString gives a string even when "data" is absent, and the
                                // value is wrapped as {"barcode": value} so this path also
                                // delivers a JSONObject.
                                String barCode = jsonObj.optString("data");
                                if (TextUtils.isEmpty(barCode)) {
                                    barCode = "";
                                }
                                JSONObject jsonDataObj = new JSONObject();
                                jsonDataObj.put("barcode", barCode);
                                onResultSuccessed(jsonDataObj);
                                break;
                            } else {
                                // Other requests need "data" to be a JSON object; a missing or
                                // non-object value throws and becomes PARSE_ERROR.
                                JSONObject jsonDataObj = jsonObj.getJSONObject("data");
                                onResultSuccessed(jsonDataObj);
                                break;
                            }
                        default:
                            // Any unlisted code is reported as SERVER_ERROR with a fixed message.
                            onResultServerError("未知code");
                            break;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    sendMsg(belongFunctionID, FINISHED, PARSE_ERROR, null);
                }
            } else {
                sendMsg(belongFunctionID, FINISHED, EMPTY_RESULT, null);
            }
        }
    }

    /**
     * 成功
     * @param jsonDataObj data
     */
    public void onResultSuccessed(JSONObject jsonDataObj){
        sendMsg(belongFunctionID, FINISHED, SUCCESS, jsonDataObj);
    }

    public void onResultErrored(String msg) {
        sendMsg(belongFunctionID, FINISHED, ERROR, msg);
    }

    public void onSessionErrored() {
        // The session id is cleared and push is stopped before the message is sent, so a handler
        // reacting to SESSION_ERROR already sees the signed-out state.
        SPUserUtil.setSessionId("");
        PushUtil.stopPush();
        sendMsg(belongFunctionID, FINISHED, SESSION_ERROR, null);
    }

    public void onDataExpired(String msg) {
        sendMsg(belongFunctionID, FINISHED, DATA_EXPIRED, msg);
    }

    public void onResultServerError(String msg) {
        sendMsg(belongFunctionID, FINISHED, SERVER_ERROR, msg);
    }

}
