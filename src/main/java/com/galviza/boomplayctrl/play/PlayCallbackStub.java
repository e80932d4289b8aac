/*
 * Receives play events from the service's binder call. Each onEvent is reposted to the main-thread
 * handler and delivered there to the wrapped PlayCallback, and it is dropped if that callback is
 * null.
 */
package com.galviza.boomplayctrl.play;

import com.galviza.boomplaycore.AppThread;
import com.galviza.bpsdkplaykitcommon.aidl.BPSDKPlayCallback;

public class PlayCallbackStub extends BPSDKPlayCallback.Stub {
    public final PlayCallback callback;

    public PlayCallbackStub(PlayKitClient client, PlayCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onEvent(final String event, final String data) {
        AppThread.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onEvent(event, data);
                }
            }
        });
    }
}
