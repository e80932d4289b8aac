package com.galviza.bpsdkplaykitcommon.aidl;

// Events that the player app reports to the SDK: link state, command results, play state.
interface BPSDKPlayCallback {
    void onEvent(String event, String data);
}
