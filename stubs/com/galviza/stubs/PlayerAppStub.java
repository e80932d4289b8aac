package com.galviza.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.RemoteException;

import com.galviza.bpsdkplaykitcommon.aidl.BPSDKPlayCallback;
import com.galviza.bpsdkplaykitcommon.aidl.BPSDKPlayHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * STAND-IN for the music service's player app, which can't run here. install() puts its package
 * into Robolectric's package manager, with the version code the caller picks and a launcher
 * activity, and registers this binder for the service that BPPlayControl.send binds. It keeps
 * the callback that setCallback hands it and answers each send and sendCmd through that
 * command's callback with event_callback_cmd_execute_result.
 */
public class PlayerAppStub extends BPSDKPlayHandler.Stub {
    public static final String PACKAGE = "com.afmobi.boomplayer";
    public static final ComponentName SERVICE = new ComponentName(PACKAGE, PACKAGE + ".service.PlayerService");
    public static final ComponentName LAUNCHER = new ComponentName(PACKAGE, PACKAGE + ".MainActivity");

    public BPSDKPlayCallback callback;
    /** Each command received, as "form cmd data". */
    public final List<String> commands = new ArrayList<>();

    public static PlayerAppStub install(long versionCode) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.setLongVersionCode(versionCode);
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.installPackage(info);
        packageManager.addActivityIfNotPresent(LAUNCHER);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(LAUNCHER, launcher);
        PlayerAppStub player = new PlayerAppStub();
        shadowOf(app).setComponentNameAndServiceForBindService(SERVICE, player);
        return player;
    }

    @Override
    public void setCallback(BPSDKPlayCallback callback) {
        this.callback = callback;
    }

    @Override
    public void send(int cmd, String data, BPSDKPlayCallback callback) throws RemoteException {
        answer("send", cmd, data, callback);
    }

    @Override
    public void sendCmd(int cmd, String data, BPSDKPlayCallback callback) throws RemoteException {
        answer("sendCmd", cmd, data, callback);
    }

    private void answer(String form, int cmd, String data, BPSDKPlayCallback callback) throws RemoteException {
        commands.add(form + " " + cmd + " " + data);
        try {
            callback.onEvent("event_callback_cmd_execute_result",
                    new JSONObject().put("code", "0").put("desc", form + " " + cmd).toString());
        } catch (JSONException e) {
            throw new RemoteException(e.getMessage());
        }
    }
}
