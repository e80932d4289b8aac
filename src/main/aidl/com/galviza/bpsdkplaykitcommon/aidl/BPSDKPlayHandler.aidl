package com.galviza.bpsdkplaykitcommon.aidl;

import com.galviza.bpsdkplaykitcommon.aidl.BPSDKPlayCallback;

// The player app's service as the SDK binds it. sendCmd is the form of send for newer players.
interface BPSDKPlayHandler {
    void setCallback(BPSDKPlayCallback callback);

    void send(int cmd, String data, BPSDKPlayCallback callback);

    void sendCmd(int cmd, String data, BPSDKPlayCallback callback);
}
