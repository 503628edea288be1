/*
 * Reports a barcode request whose successful response carries a string in "data". onFinished uses
 * the same "code" routing as BaseNetListener but passes the whole response object to the success
 * and error hooks here. Those hooks extract "data" or "errMsg" and send the plain string. A
 * missing field at either step is reported as PARSE_ERROR, as is an unparseable body.
 */
package com.garlerel.zjjk.netlistener;

import com.garlerel.sortnetwork.android4task.UiHandler;
import com.garlerel.zjjk.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class GetReceiptBarcodeListener extends BaseNetListener {

    public GetReceiptBarcodeListener(int belongFunctionID, UiHandler uiHandler) {
        super(belongFunctionID, uiHandler);
    }

    @Override
    public void onFinished(int responseType, Object obj) {
        if (responseType == RESPONSE_BODY) {
            if (obj != null) {
                Logger.i("TruckMarket", "result=" + obj.toString());
                try {
                    JSONObject jsonObj = new JSONObject(obj.toString());
                    // Unlike BaseNetListenerForStarChain, this keeps a default branch, so an
                    // unknown code becomes SERVER_ERROR.
                    switch (jsonObj.getInt("code")){
                        // 1-请求成功；-1-未知异常；-2-Session验证失败；-3-过期；-4-数据格式错误；-5-服务器异常
                        case -1:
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
                        case 1:
                            // The full object is passed on, and the override below reads "data"
                            // itself, so the parent's object-only handling of "data" is bypassed.
                            onResultSuccessed(jsonObj);
                            break;
                        default:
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
     * 请求成功
     */
    @Override
    public void onResultSuccessed(JSONObject jsonObj) {
        try {
            // Sent as a String payload, so receivers of SUCCESS from this listener get text rather
            // than a JSONObject.
            String barcode = jsonObj.getString("data");
            sendMsg(belongFunctionID, FINISHED, SUCCESS, barcode);
        } catch (JSONException e) {
            e.printStackTrace();
            sendMsg(belongFunctionID, FINISHED, PARSE_ERROR, null);
        }
    }

    public void onResultErrored(JSONObject jsonObj) {
        try {
            // Both -1 and -4 end here and send only the message text with ERROR.
            String resultMessage = jsonObj.getString("errMsg");
            sendMsg(belongFunctionID, FINISHED, ERROR, resultMessage);
        } catch (JSONException e) {
            e.printStackTrace();
            sendMsg(belongFunctionID, FINISHED, PARSE_ERROR, null);
        }
    }

}
