/*
 * Adapts the core network layer's JSON callback to the DataCallback interface, and holds one
 * shared DataCallbacks instance. The adapter lets the superclass handle each outcome first and
 * then forwards success, server error or network failure to the wrapped callback.
 */
package com.galviza.boomplayctrl.data;

import androidx.annotation.RestrictTo;

import com.galviza.boomplaycore.net.scaffold.callback.CoreJsonObjectCallback;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class DataCallbacks {
    /*******************************创建具体的Callback对象 Create specific callback object*************************************************/

    /**
     * Json回调
     * Json callback
     */
    public static class DataCallbackAdapter extends CoreJsonObjectCallback {


        /**
         * May be null; each forwarding method checks it, so with no callback a result only reaches
         * the superclass handling.
         */
        public DataCallback callback;

        public DataCallbackAdapter(DataCallback callback) {
            this.callback = callback;
        }


        @Override
        public void onDataSuccess(String data) {
            // The superclass runs before the caller is notified, and a null payload is passed on
            // as an empty string so success handlers always receive a non-null value.
            super.onDataSuccess(data);
            if (callback != null) {
                callback.onDataSuccess(data == null ? "" : data);
            }
        }

        @Override
        public void onDataFailed(int errCode, String errMsg, String data) {
            // Unlike the success path, the error data is forwarded as received and may be null.
            super.onDataFailed(errCode, errMsg, data);
            if (callback != null) {
                callback.onDataError(errCode, errMsg, data);
            }
        }

        @Override
        public void onRequestFailed(Throwable throwable, String errMsg) {
            super.onRequestFailed(throwable, errMsg);
            if (callback != null) {
                callback.onNetError(throwable, errMsg);
            }

        }
    }

    public static final class DataCallbacksHolder {
        /**
         * Holder idiom: the instance is created when this nested class is first used, and the
         * JVM's class initialisation makes that creation happen once.
         */
        public static final DataCallbacks instance = new DataCallbacks();
    }

}
