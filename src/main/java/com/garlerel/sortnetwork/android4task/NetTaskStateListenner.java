package com.garlerel.sortnetwork.android4task;

/**
 * Follows one request for the screen whose {@link UiHandler} it holds. The runner reports the
 * start, a timeout and a connection error itself; a received body goes to
 * {@link #onFinished(int, Object)} with responseType {@link #RESPONSE_BODY}.
 */
public class NetTaskStateListenner {

    public static final int RESPONSE_BODY = 1;
    public static final int STARTED = 100;
    public static final int FINISHED = 500;
    public static final int TIMEOUT = 600;
    public static final int ERROR = 700;

    protected int belongFunctionID;
    protected UiHandler uiHandler;

    public NetTaskStateListenner(int belongFunctionID, UiHandler uiHandler) {
        this.belongFunctionID = belongFunctionID;
        this.uiHandler = uiHandler;
    }

    public void onStarted() {
        sendMsg(belongFunctionID, STARTED, 0, null);
    }

    public void onFinished(int responseType, Object obj) {
    }

    public void onTimeout() {
        sendMsg(belongFunctionID, TIMEOUT, 0, null);
    }

    public void onError(Object error) {
        sendMsg(belongFunctionID, ERROR, 0, error);
    }

    public boolean sendMsg(int what, int arg1, int arg2, Object obj) {
        if (uiHandler == null) {
            return false;
        }
        return uiHandler.sendMessage(uiHandler.obtainMessage(what, arg1, arg2, obj));
    }
}
