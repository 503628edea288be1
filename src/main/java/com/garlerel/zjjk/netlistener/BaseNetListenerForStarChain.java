/*
 * Variant of BaseNetListener for responses that report status in "resultCode", where 0 means
 * success. It keeps the parent's null-body, parse-failure and session handling. The success and
 * error paths receive the whole response object rather than its "data" field or "errMsg" text.
 */
package com.garlerel.zjjk.netlistener;

import com.garlerel.sortnetwork.android4task.UiHandler;
import com.garlerel.zjjk.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseNetListenerForStarChain extends BaseNetListener {

    /** 成功 */
    public static final int SUCCESSForStarChain = 0;

    public BaseNetListenerForStarChain(int belongFunctionID, UiHandler uiHandler) {
        super(belongFunctionID, uiHandler);
    }

    @Override
    public void onFinished(int responseType, Object obj) {
        if (responseType == RESPONSE_BODY) {
            if (obj != null) {
                Logger.i("TruckMarket", "result=" + obj.toString());
                try {
                    JSONObject jsonObj = new JSONObject(obj.toString());
                    // There is no default branch, so a resultCode outside the six listed values
                    // sends no message.
                    switch (jsonObj.getInt("resultCode")){
                        // 0-请求成功；-1-未知异常；-2-Session验证失败；-3-过期；-4-数据格式错误；-5-服务器异常
                        case -1:
                            // Codes -1 and -4 use the JSONObject overload below, so the receiver
                            // gets the full response with ERROR instead of just its "errMsg" text.
                            onResultErrored(jsonObj);
                            break;
                        case -4:
                            onResultErrored(jsonObj);
                            break;
                        case -3:
                            String msg = jsonObj.getString("errMsg");
                            onDataExpired(msg);
                            break;
                        case -2:
                            onSessionErrored();
                            break;
                        case -5:
                            msg = jsonObj.getString("errMsg");
                            onResultServerError(msg);
                            break;
                        case 0:
                            onResultSuccessed(jsonObj);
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
     * 请求成功
     */
    @Override
    public void onResultSuccessed(JSONObject jsonObj) {
        // Overrides the parent so the SUCCESS payload is the full response, including its
        // resultCode field.
        sendMsg(belongFunctionID, FINISHED, SUCCESS, jsonObj);
    }

    public void onResultErrored(JSONObject jsonObj) {
        sendMsg(belongFunctionID, FINISHED, ERROR, jsonObj);
    }

}
