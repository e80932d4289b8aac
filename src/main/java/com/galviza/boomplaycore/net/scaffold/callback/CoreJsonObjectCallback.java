/*
 * Every method does nothing by default, so subclasses override only the outcomes they care about;
 * startRequestAsync posts exactly one of them per request.
 */
package com.galviza.boomplaycore.net.scaffold.callback;

/**
 * The outcome of a request of BPRequestHelper, called on the main thread. Subclasses call super
 * first.
 */
public abstract class CoreJsonObjectCallback {

    /**
     * @param data the envelope's "data" field as a string.
     */
    public void onDataSuccess(String data) {
    }

    /**
     * @param data the whole response body.
     */
    public void onDataFailed(int errCode, String errMsg, String data) {
    }

    public void onRequestFailed(Throwable throwable, String errMsg) {
    }
}
