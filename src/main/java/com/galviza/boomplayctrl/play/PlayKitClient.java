/*
 * Keeps the connection to the play service and the shared state that PlayCommandTask reads. The
 * ServiceConnection sets playHandler when the service binds and clears it when the service drops,
 * and it reports each change to the current event callback as a link-state event.
 * appendCommonParams adds channel and version fields to each command payload. notifyCommandResult
 * posts a result event with a code and optional description to the main thread. One shared
 * instance lives in the nested holder.
 */
package com.galviza.boomplayctrl.play;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.RestrictTo;

import com.galviza.boomplaycore.AppThread;
import com.galviza.boomplaycore.BPCoreConfig;
import com.galviza.boomplayctrl.utils.BPUtils;
import com.galviza.bpsdkplaykitcommon.aidl.BPSDKPlayCallback;
import com.galviza.bpsdkplaykitcommon.aidl.BPSDKPlayHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class PlayKitClient {
    /**
     * Null until the service connects and again after it disconnects. PlayCommandTask polls this
     * field to decide whether to wait or send.
     */
    public BPSDKPlayHandler playHandler;

    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Only the first binding is kept: while a handle is held, a later onServiceConnected
            // is ignored.
            if (playHandler == null) {
                playHandler = BPSDKPlayHandler.Stub.asInterface(service);
                // The field is read once into a local, so the null check and the call use the same
                // object.
                PlayCallback localCallback = callback;
                if (localCallback != null) {
                    localCallback.onEvent("event_callback_link_state", "{\"state\":\"true\"}");
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            PlayCallback localCallback = callback;
            if (localCallback != null) {
                localCallback.onEvent("event_callback_link_state", "{\"state\":\"false\"}");
            }
            playHandler = null;
        }
    };

    /**
     * The app-wide event listener. It receives link-state events and is registered with the
     * service before each command.
     */
    public PlayCallback callback;

    public BPSDKPlayCallback.Stub createCallbackStub(PlayCallback callback) {
        return new PlayCallbackStub(this, callback);
    }


    public String appendCommonParams(String data) {
        // Empty input becomes a new object holding only the three common fields. JSON input gets
        // them merged in, overwriting any fields of the same name, e.g. {"id":"7"} gains channel,
        // playKitVersionName and playKitVersionCode.
        if (TextUtils.isEmpty(data)) {
            Map<String, String> mapParams = new HashMap<>();
            mapParams.put("channel", BPCoreConfig.channel);
            mapParams.put("playKitVersionName", BPUtils.getBPPlayControlVersionName());
            mapParams.put("playKitVersionCode", String.valueOf(BPUtils.getBPPlayControlVersionCode()));
            data = new JSONObject(mapParams).toString();
        } else {
            try {
                JSONObject objPlay = new JSONObject(data);
                objPlay.put("channel", BPCoreConfig.channel);
                objPlay.put("playKitVersionName", BPUtils.getBPPlayControlVersionName());
                objPlay.put("playKitVersionCode", String.valueOf(BPUtils.getBPPlayControlVersionCode()));
                data = objPlay.toString();
            } catch (Exception e) {
            }
        }
        return data;
    }

    public static final class PlayKitClientHolder {
        public static final PlayKitClient instance = new PlayKitClient();
    }


    /**
     * Result events go out as {"code":"514"}, with "desc" added only when a description is
     * non-empty. With a null callback nothing is delivered.
     */
    public final void notifyCommandResult(final PlayCallback localCallback, final int errCode, final String describe) {
        AppThread.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (localCallback != null) {
                    Map<String, String> mapResult = new HashMap<>();
                    mapResult.put("code", String.valueOf(errCode));
                    if (!TextUtils.isEmpty(describe)) {
                        mapResult.put("desc", describe);
                    }
                    JSONObject objResult = new JSONObject(mapResult);
                    localCallback.onEvent("event_callback_cmd_execute_result", objResult.toString());
                }
            }
        });
    }
}
