package com.garlerel.sortnetwork.android4task;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Receives a request's progress messages on the main thread: what = function id, arg1 = phase
 * (100 started, 500 finished with arg2 the result code, 600 timeout, 700 error).
 */
public abstract class UiHandler extends Handler {

    public UiHandler() {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        receiverMessage(msg);
    }

    public abstract void receiverMessage(Message msg);
}
